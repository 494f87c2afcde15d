/*
 * Turns a driver command and its raw byte payload into updates of shared state and into commands
 * pushed on the DriverCommandsRepository stream, which getDriverCommands hands to subscribers.
 * Text and clear-screen commands are forwarded as they are. The advanced-mode command stores a
 * setting and pushes either itself or a clear-screen command. Check events are handled only while
 * the stored advanced mode is true: the UTF-8 payload is split into an event name and a JSON body,
 * one shared Jackson mapper reads the body into the type that event needs, and the result goes to
 * EventsRepository, Check or QuestionnaireReportRepository.
 */
package ru.wellalix.customerdisplay.interactors

import android.util.Log
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.reactivex.Flowable
import java.io.IOException
import java.nio.charset.StandardCharsets
import ru.wellalix.customerdisplay.model.entities.Check
import ru.wellalix.customerdisplay.model.entities.Command
import ru.wellalix.customerdisplay.model.entities.EventCheckName
import ru.wellalix.customerdisplay.model.pojo.CheckHeaders
import ru.wellalix.customerdisplay.model.pojo.CheckLine
import ru.wellalix.customerdisplay.model.pojo.Checkthrough
import ru.wellalix.customerdisplay.model.pojo.ReceiptQR
import ru.wellalix.customerdisplay.repositories.DriverCommandsRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.QuestionnaireReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository

class DriverCommandInteractor {
    companion object {
        private const val TAG = "DriverCommandIntercept"
    }

    /**
     * Created once per interactor and reused for every JSON payload; the TypeReference passed to
     * readValue selects the target class for each event.
     */
    private val mapper = jacksonObjectMapper()

    /**
     * Runs synchronously on the caller's thread. In every event branch that reads JSON, readValue
     * comes first, so a malformed body throws an IOException to the caller before Check or any
     * repository is touched.
     */
    @Throws(IOException::class)
    fun processCommand(command: Command, data: ByteArray) {
        when (command) {
            Command.SHOW_TEXT                        -> {
                Log.i(TAG, "Команда : $command")
                // The payload is decoded as UTF-8 and stored on the command object itself, so
                // subscribers read the text from the pushed command rather than from a separate
                // value.
                command.receiptText = String(data, StandardCharsets.UTF_8)
                DriverCommandsRepository.pushNewCommand(command)
            }
            Command.CLEAR_SCREEN                     -> {
                Log.i(TAG, "Команда : $command")
                DriverCommandsRepository.pushNewCommand(command)
            }
            Command.SET_FONT_SIZE, Command.SET_FONT_FACE     -> Log.i(TAG, "Command unused: $command")
            Command.SET_ADVANCED_MODE        -> {
                Log.d(
                    TAG,
                    "Команда \"Установить Расширенный Режим\""
                )
                // An empty payload leaves the setting unchanged and pushes nothing.
                if (data.isNotEmpty()) {
                    // Only a first byte of exactly 1 enables the mode: a payload of 0x01 gives
                    // true, while 0x00 or 0x02 give false, and any bytes after the first are
                    // ignored.
                    val value = if (data[0].toInt() == 1) true else false
                    Log.d(TAG, "Значение \"РежимВвода\": ${if (value) "true" else "false"} ")
                    SettingsRepository.setAdvancedMode(value)
                    // Enabling forwards this command itself; disabling pushes a clear-screen
                    // command instead.
                    if (value) {
                        DriverCommandsRepository.pushNewCommand(command)

                    } else {
                        DriverCommandsRepository.pushNewCommand(Command.CLEAR_SCREEN)
                    }
                }
            }
            Command.EVENT_CHECK              -> {
                // blockingGet waits on this thread for the stored setting. A stored false and a
                // null result both make the event be dropped after a single log line.
                if (SettingsRepository.getAdvancedMode().blockingGet() != true) {
                    Log.d(TAG, "Расширенный режим неактивен")
                    return
                }
                Log.d(TAG, "Команда \"Событие чека\"")
                if (data.isNotEmpty()) {
                    val interString = String(data, StandardCharsets.UTF_8)
                    // event name and JSON payload are separated by the first "|"
                    val splittedCommand = interString.split("\\|".toRegex(), 2)
                    if (splittedCommand.isNotEmpty()) {
                        // The first part is the event name. For every event except UNKNOWN and
                        // RECEIPT_ClEAR, the second part is read as the JSON body, and because the
                        // split limit is 2, any further "|" characters stay inside that body.
                        when (val eventCheckName = EventCheckName.EventInterpreter.valueOf(splittedCommand[0])) {
                            EventCheckName.UNKNOWN               -> {
                                Log.e(TAG, "Неизвестное событие чека! ${splittedCommand[0]}")
                            }
                            EventCheckName.RECEIPT_CLOSED        -> {
                                val checkHeaders: CheckHeaders =
                                    mapper.readValue(splittedCommand[1],
                                        object : TypeReference<CheckHeaders>() {})
                                Log.d(TAG, "Имя события чека: receipt_closed")
                                Log.d(TAG, "Данные: ${splittedCommand[1]}")
                                // Events are matched against the closing headers, then the check
                                // lines are cleared and the headers replaced, and subscribers get
                                // EVENT_CHECK rather than EVENT_OPEN_CHECK.
                                EventsRepository.searchEvent(
                                    EventCheckName.RECEIPT_CLOSED.value,
                                    checkHeaders.evaluationObject
                                )
                                Check.clearLines()
                                Check.updateHeaders(checkHeaders)
                                DriverCommandsRepository.pushNewCommand(Command.EVENT_CHECK)
                            }
                            EventCheckName.RECEIPT_OPENED        -> {
                                val checkHeaders: CheckHeaders =
                                    mapper.readValue(splittedCommand[1],
                                        object : TypeReference<CheckHeaders>() {})
                                Log.d(TAG, "Имя события чека: receipt_opened")
                                Log.d(TAG, "Данные: ${splittedCommand[1]}")
                                // Only this branch resets events, and it does so before the
                                // search, so the search for the newly opened receipt runs on reset
                                // event state.
                                EventsRepository.resetEvents()
                                EventsRepository.searchEvent(
                                    EventCheckName.RECEIPT_OPENED.value,
                                    checkHeaders.evaluationObject
                                )
                                Check.clearLines()
                                Check.updateHeaders(checkHeaders)
                                DriverCommandsRepository.pushNewCommand(Command.EVENT_OPEN_CHECK)
                            }
                            EventCheckName.RECEIPT_MODIFIED      -> {
                                val checkLine: CheckLine =
                                    mapper.readValue(splittedCommand[1],
                                        object : TypeReference<CheckLine>() {})
                                Log.d(TAG, "Имя события чека: receipt_modified")
                                Log.d(TAG, "Данные: ${splittedCommand[1]}")
                                // A modification updates check lines but pushes no command, so
                                // nothing arrives on the command stream for it.
                                EventsRepository.searchEvent(EventCheckName.RECEIPT_MODIFIED.value, checkLine)
                                Check.updateLines(checkLine)
                            }
                            EventCheckName.RECEIPT_QR            -> {
                                // QR and checkthrough payloads go to their own repositories and
                                // leave Check unchanged.
                                val receiptQR: ReceiptQR =
                                    mapper.readValue(splittedCommand[1],
                                        object : TypeReference<ReceiptQR>() {})
                                Log.d(TAG, "Имя события чека: receipt_qrcode")
                                Log.d(TAG, "Данные: ${splittedCommand[1]}")
                                EventsRepository.eventQR(receiptQR)
                            }
                            EventCheckName.RECEIPT_CHECKTHROUGH  -> {
                                val checkthrough: Checkthrough =
                                    mapper.readValue(splittedCommand[1],
                                        object : TypeReference<Checkthrough>() {})
                                Log.d(TAG, "Имя события чека: receipt_checkthrough")
                                Log.d(TAG, "Данные: ${splittedCommand[1]}")
                                QuestionnaireReportRepository.eventCheckthrough(checkthrough)
                            }
                            EventCheckName.RECEIPT_ClEAR         -> {
                                Log.d(TAG, "Имя события чека: $eventCheckName")
                                // The whole check is emptied together with a clear-screen push, so
                                // the stored check and the screen are reset in the same step.
                                Check.clear()
                                DriverCommandsRepository.pushNewCommand(Command.CLEAR_SCREEN)
                            }
                        }
                    }
                }
            }
            else                             -> {
                Log.e(TAG, "UNKNOWN COMMAND!")
            }
        }
    }

    /**
     * Returns the same repository stream that every pushNewCommand call above feeds.
     */
    fun getDriverCommands(): Flowable<Command> {
        return DriverCommandsRepository.subscribeDriver()
    }

}
