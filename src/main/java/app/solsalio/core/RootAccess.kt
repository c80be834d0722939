/*
 * Gives a block temporary use of a key and returns its result.
 */
package app.solsalio.core

interface RootAccess {
    fun <T> withKey(block: (ByteArray) -> T): T
}
