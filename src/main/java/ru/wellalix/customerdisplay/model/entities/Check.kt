/*
 * Singleton holding the receipt currently on the customer display: four header and footer strings,
 * plus lines keyed by id. Every change that reaches the relay emits the Check object itself.
 * Subscribers therefore read the current state from it instead of receiving a copy. lines() gives
 * the stored lines sorted by their order field.
 */
package ru.wellalix.customerdisplay.model.entities

import android.util.Log
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import ru.wellalix.customerdisplay.model.pojo.CheckHeaders
import ru.wellalix.customerdisplay.model.pojo.CheckLine
import ru.wellalix.customerdisplay.model.pojo.CheckLine.Action.ADDED
import ru.wellalix.customerdisplay.model.pojo.CheckLine.Action.ActionInterpreter
import ru.wellalix.customerdisplay.model.pojo.CheckLine.Action.DELETED
import ru.wellalix.customerdisplay.model.pojo.CheckLine.Action.MODIFIED

object Check {
    /**
     * Seeded with this object, so a new subscriber gets the current state at once, even before any
     * update has happened.
     */
    private val receiptAdvancedSubject: BehaviorRelay<Check> = BehaviorRelay.createDefault(this)
    var header = ""
        private set
    var subHeader = ""
        private set
    var subFooter = ""
        private set
    var footer = ""
        private set
    private val linesHash = HashMap<Int, CheckLine>()

    fun updateHeaders(checkBody: CheckHeaders) {
        header = checkBody.header ?: ""
        subHeader = checkBody.subHeader ?: ""
        subFooter = checkBody.subFooter ?: ""
        footer = checkBody.footer ?: ""
        receiptAdvancedSubject.accept(this)
    }

    fun updateLines(checkLine: CheckLine) {
        // Totals are taken from every incoming line, even one without an id that is otherwise
        // ignored.
        footer = checkLine.total
        subFooter = checkLine.subFooter
        when (ActionInterpreter.valueOf(checkLine.action)) {
            ADDED, MODIFIED -> {
                val id = checkLine.id
                if (id != null) {
                    // сдвигаем вниз строки, стоящие на месте новой строки и после неё
                    linesHash.values.filter { it.order >= checkLine.order }.map { it.order = it.order + 1 }
                    linesHash[id] = checkLine
                    receiptAdvancedSubject.accept(this)
                }
            }
            DELETED -> {
                val id = checkLine.id
                if (id != null) {
                    linesHash.remove(id)
                    receiptAdvancedSubject.accept(this)
                }
            }
            else -> Log.d(javaClass.name, "UNKNOWN ACTION!")
        }
    }

    fun lines(): List<CheckLine> {
        return linesHash.values.sortedBy { it.order }
    }

    fun clearLines() {
        linesHash.clear()
        receiptAdvancedSubject.accept(this)
    }

    fun clear() {
        linesHash.clear()
        header = ""
        subHeader = ""
        subFooter = ""
        footer = ""
        receiptAdvancedSubject.accept(this)
    }


    /**
     * Under backpressure only the newest emission is kept, which is enough because every emission
     * is the same object.
     */
    fun subscribeCheck(): Flowable<Check> = receiptAdvancedSubject
            .toFlowable(BackpressureStrategy.LATEST)
}
