/*
 * Wraps a vault store as a no-argument function that reports whether the store is unlocked.
 */
package app.solsalio.mobile

private class VaultUnlockedAccess(private val receiver: VaultStore) : () -> Boolean {
    override fun invoke(): Boolean = receiver.isUnlocked()
}
