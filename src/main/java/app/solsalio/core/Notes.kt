/*
 * Builds a one-line French summary of a note body, ignoring blank lines: checklists count checked
 * lines, while inventory and debt notes add up the value after the bar in each "name | value"
 * line.
 */
package app.solsalio.core

object Notes {
    /**
     * Turns "12,5" into 12*100 + "50" = 1250 cents; a comma counts as a dot, bad formats throw
     * IllegalArgumentException and overflow throws ArithmeticException.
     */
    fun cents(text: String): Long {
        val value = text.trim().replace(',', '.')
        require(value.matches(Regex("\\d+(\\.\\d{1,2})?"))) { "Montant attendu, avec au plus deux décimales." }
        val parts = value.split(*charArrayOf('.'))
        return Math.addExact(Math.multiplyExact(parts[0].toLong(), 100L), (parts.getOrElse(1) { "" }.padEnd(2, '0')).toLong())
    }

    fun summary(type: NoteType, body: String): String {
        val lines = body.lines().filter { it.isNotBlank() }
        return when (type) {
            NoteType.TEXT -> "Note libre"
            NoteType.CHECKLIST -> {
                // A line counts as checked when, after leading spaces, it starts with [x] in
                // either case.
                val done = lines.count { it.trimStart().startsWith("[x]", true) }
                "$done/${lines.size} éléments cochés"
            }
            NoteType.INVENTORY, NoteType.DEBTS -> {
                var amount = 0L
                lines.forEach { line ->
                    val fields = line.split(*charArrayOf('|'))
                    // Any line without exactly one bar, or with a blank name, rejects the whole
                    // body.
                    require(fields.size == 2 && fields[0].isNotBlank()) { "Une ligne par élément : nom | valeur." }
                    amount = Math.addExact(
                        amount,
                        if (type == NoteType.DEBTS) cents(fields[1]) else {
                            require(fields[1].trim().matches(Regex("\\d+"))) { "Quantité entière attendue." }
                            fields[1].trim().toLong()
                        },
                    )
                }
                // The total is kept in cents, so 1205 prints as 12,05.
                if (type == NoteType.DEBTS) "${lines.size} dettes · ${amount / 100},${(amount % 100).toString().padStart(2, '0')} $"
                else "${lines.size} articles · $amount unités"
            }
        }
    }
}
