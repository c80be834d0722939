/*
 * Lists the note kinds, each with a French display label and a sample body in the line format
 * Notes.summary reads.
 */
package app.solsalio.core

enum class NoteType(val label: String, val hint: String) {
    TEXT("Texte", "Écrivez votre note…"),
    CHECKLIST("Liste", "[ ] Une chose à faire\n[x] Une chose terminée"),
    INVENTORY("Marchandise", "Article | quantité\nVis | 24"),
    DEBTS("Dettes", "Personne | montant\nAlex | 12,50"),
}
