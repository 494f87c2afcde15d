/*
 * Numeric commands for the display, looked up by their code.
 */
package ru.wellalix.customerdisplay.model.entities

enum class Command(val value: Int) {
    UNKNOWN(-1),
    SHOW_TEXT(0),
    CLEAR_SCREEN(1),
    SET_FONT_SIZE(2),
    SET_FONT_FACE(3),
    SET_ADVANCED_MODE(4),
    EVENT_CHECK(5),
    EVENT_OPEN_CHECK(6);

    internal var receiptText:String = ""

    object CommandInterpreter{
        /**
         * A code with no matching constant gives UNKNOWN, so this lookup never throws.
         */
        fun valueOf(value:Int):Command{
            val command = values().firstOrNull {
                it.value == value
            }
            return command ?: Command.UNKNOWN
        }
    }
}
