/*
 * Keeps a 32-byte root key only in sealed form and wipes the caller's array. Each withKey call
 * unseals a temporary copy and wipes it afterwards. Close drops the sealed copy and closes the
 * protector, after which withKey fails.
 */
package app.solsalio.core

class ProtectedRoot(root: ByteArray, private val protector: RootProtector) : RootAccess, AutoCloseable {
    private var sealed: ByteArray?

    init {
        try {
            require(root.size == 32)
            sealed = protector.seal(root)
        } catch (failure: Throwable) {
            // Release the protector but keep the original failure
            runCatching { protector.close() }
            throw failure
        } finally {
            // Runs on success and on failure, so the passed array is wiped either way.
            root.fill(0)
        }
    }

    @Synchronized
    override fun <T> withKey(block: (ByteArray) -> T): T {
        val holder = checkNotNull(sealed) { "Le coffre est verrouillé." }
        val plain = protector.open(holder)
        try {
            require(plain.size == 32) { "Clé de coffre invalide." }
            return block(plain)
        } finally {
            plain.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        val holder = sealed ?: return
        sealed = null
        holder.fill(0)
        protector.close()
    }
}
