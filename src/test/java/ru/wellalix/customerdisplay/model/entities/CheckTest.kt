/*
 * Feeds CheckLine events to Check.updateLines one at a time, and reads the result through
 * Check.lines() and Check.footer.
 */
package ru.wellalix.customerdisplay.model.entities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.wellalix.customerdisplay.model.pojo.CheckLine

/** The receipt's line rules behind the driver's receipt_modified event. */
@RunWith(RobolectricTestRunner::class)
class CheckTest {

    private fun line(action: String, id: Int?, name: String, order: Int, total: String) =
        CheckLine(action = action, id = id, name = name, order = order, total = total)

    @Test
    fun addedLineTakesItsPlaceAndPushesTheRestDown() {
        Check.updateLines(line("added", 1, "Хлеб", 0, "30.00"))
        Check.updateLines(line("added", 2, "Молоко", 1, "85.50"))
        // Order 1 puts Сыр at index 1 and moves Молоко down to index 2.
        Check.updateLines(line("added", 3, "Сыр", 1, "285.50"))
        assertEquals(listOf("Хлеб", "Сыр", "Молоко"), Check.lines().map { it.name })

        // Removing id 1 drops Хлеб, so Сыр moves to the front.
        Check.updateLines(line("deleted", 1, "", 0, "255.50"))
        // A line without an id changes no line, only the totals.
        Check.updateLines(line("added", null, "Чай", 0, "255.00"))
        assertEquals(listOf("Сыр", "Молоко"), Check.lines().map { it.name })
        // The footer holds the total from the latest event, including the event without an id.
        assertEquals("255.00", Check.footer)
    }
}
