/*
 * Holds one setting as a string key and value plus a synchronized flag, defaulting to empty
 * strings and false. The companion lists the key strings and the table name.
 */
package ru.wellalix.customerdisplay.model.entities

data class Setting(
    var key: String = "",
    var value: String = "",
    var synchronized: Boolean = false) {
     companion object {

         const val KEY_URL = "url_address"
         const val KEY_SERIAL = "serial"
         const val KEY_RECEIPT_MODE = "receipt_mode"
         const val KEY_RECEIPT_FULL_SCREEN = "full_screen_receipt"
         const val KEY_ADVANCED_MODE = "advanced_mode"
         const val KEY_BACKGROUND_IMAGE_FILE_ID = "background_image_file_id"
         const val KEY_IS_LOCKED_FROM_SERVER = "is_locked_from_server"
         const val KEY_LAST_SAVED_KEY = "last_saved_key"
         const val STORAGE_PLACE = "storage_place"
         const val TABLE_NAME = "Settings"
     }
}
