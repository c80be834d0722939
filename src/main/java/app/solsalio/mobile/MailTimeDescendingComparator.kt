/*
 * Orders mail newest first by swapping the operands of compareValues, so an item with time 20
 * sorts before one with time 10.
 */
package app.solsalio.mobile

import kotlin.comparisons.compareValues

internal class MailTimeDescendingComparator : Comparator<MailItem> {
    override fun compare(first: MailItem, second: MailItem): Int {
        return compareValues(second.time, first.time)
    }
}
