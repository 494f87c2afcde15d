/*
 * Declares private event names, attribute keys and login method labels, plus logging functions for
 * shop, receipt mode, background image and login events. The one-argument logLoginEvent forwards
 * to the two-argument form, with OFFLINE_LOGIN_TYPE as the input method type.
 */
package ru.wellalix.customerdisplay

private const val EVENT_NAME_SHOP_CHANGED = "shop_changed"
private const val ATTRIBUTE_SHOP_KEY_KEY = "shop_key"
private const val ATTRIBUTE_RECEIPT_MODE_KEY = "receipt_mode_value"
private const val EVENT_NAME_RECEIPT_MODE_CHANGED = "receipt_mode_changed"

private const val OFFLINE_LOGIN_METHOD = "offline"
private const val ONLINE_LOGIN_METHOD_MANUAL = "online_manual"
private const val ONLINE_LOGIN_METHOD_QR = "online_qr"
private const val ONLINE_LOGIN_METHOD_SERVER_SIDE = "online_server_side"
/**
 * The value -1 marks a login with no input method. The one-argument logLoginEvent passes it on.
 */
private const val OFFLINE_LOGIN_TYPE = -1

private const val EVENT_NAME_BACKGROUND_CHANGED_BY_USER = "background_changed_by_user"

fun logShopChanged(apiKey: String) {
}

fun logReceiptModeChanged(receiptMode: Int) {
}

fun logBackgroundImageChangedByUser() {
}

fun logLoginEvent(isSuccess: Boolean){
    logLoginEvent(isSuccess, OFFLINE_LOGIN_TYPE)
}

fun logLoginEvent(isSuccess: Boolean, inputMethodType: Int){
}
