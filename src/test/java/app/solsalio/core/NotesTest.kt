/*
 * Tests Notes.summary for each NoteType and Notes.cents, then the messages and exception types for
 * malformed lines.
 */
package app.solsalio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NotesTest {
    /**
     * Returns the message of the IllegalArgumentException that summary must throw for this body.
     */
    private fun refused(type: NoteType, body: String) =
        assertThrows(IllegalArgumentException::class.java) { Notes.summary(type, body) }.message

    @Test fun summariesFollowEachTypesRules() {
        assertEquals("Note libre", Notes.summary(NoteType.TEXT, "| n'importe quoi"))
        // Blank lines are skipped, and both [x] and [X] count as checked, so three items give 2/3.
        assertEquals("2/3 éléments cochés", Notes.summary(NoteType.CHECKLIST, "[ ] a\n  [x] b\n[X] c\n\n"))
        assertEquals("2 articles · 34 unités", Notes.summary(NoteType.INVENTORY, "Vis | 24\nÉcrous|10"))
        // 12,50 + 3 + 0.55 = 16.05. Comma and dot are both accepted, and the total is printed with
        // a comma.
        assertEquals("3 dettes · 16,05 $", Notes.summary(NoteType.DEBTS, "Alex | 12,50\nSam | 3\nLou | 0.55"))
        // Spaces are trimmed, and a single decimal counts as tens of cents: 12,5 gives 1250.
        assertEquals(1205L, Notes.cents(" 12,05 "))
        assertEquals(1250L, Notes.cents("12,5"))
    }

    @Test fun badLinesAreRefusedWithTheirMessage() {
        val line = "Une ligne par élément : nom | valeur."
        assertEquals(line, refused(NoteType.INVENTORY, "Vis 24"))
        assertEquals(line, refused(NoteType.DEBTS, "Alex | 1 | 2"))
        assertEquals(line, refused(NoteType.DEBTS, " | 12"))
        assertEquals("Quantité entière attendue.", refused(NoteType.INVENTORY, "Vis | 2,5"))
        val amount = "Montant attendu, avec au plus deux décimales."
        // Refused amounts: three decimals, a negative sign, words, and a comma with no digits on
        // one side.
        listOf("12,505", "-3", "douze", "1,", ",5").forEach { assertEquals(it, amount, refused(NoteType.DEBTS, "Alex | $it")) }
        // Long.MAX_VALUE + 1 overflows the quantity total, and summary throws ArithmeticException.
        assertThrows(ArithmeticException::class.java) { Notes.summary(NoteType.INVENTORY, "a | ${Long.MAX_VALUE}\nb | 1") }
    }
}
