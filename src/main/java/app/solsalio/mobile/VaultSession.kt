package app.solsalio.mobile

import app.solsalio.core.ProtectedRoot

/**
 * Guards an open protected root. Writes run under a lock only while the session is active, and
 * close marks it inactive before closing the root.
 */
class VaultSession(
    val root: ProtectedRoot,
    val protection: String
) {
    @Volatile
    private var active = true
    fun check() { if (!active) error("Le coffre est verrouillé.") }
    @Synchronized fun commit(block: () -> Unit) { check(); block() }
    @Synchronized fun close() {
        active = false
        root.close()
    }
}
