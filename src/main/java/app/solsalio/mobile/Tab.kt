package app.solsalio.mobile

/**
 * Defines the five app tabs, each pairing a display label with a drawable resource ID.
 */
enum class Tab(val label: String, val icon: Int) {
    MAIL("Mail", R.drawable.ui_mail),
    MESSAGES("Messages", R.drawable.ui_chat),
    SECURITY("Sécurité", R.drawable.ui_shield),
    VAULT("Coffre", R.drawable.ui_folder),
    NOTES("Notes", R.drawable.ui_note)
}
