/*
 * Seals and reopens byte arrays, and is closed by its owner when done.
 */
package app.solsalio.core

interface RootProtector : AutoCloseable {
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}
