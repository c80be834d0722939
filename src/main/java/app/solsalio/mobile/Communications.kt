/*
 * Throws IllegalStateException unless the contact is verified and its pinned code equals the
 * current code.
 */
package app.solsalio.mobile

fun checkPinnedContact(pinned: String, current: String, verified: Boolean) {
    // Only current loses its spaces: pinned "1234" matches "12 34", but a pinned value containing
    // spaces never matches.
    check(verified && pinned == current.replace(" ", "")) {
        "Le code de ce contact a changé ou doit être revérifié. Ouvrez Détails et sécurité et comparez les codes avant de continuer."
    }
}
