/*
 * Runs the given plain block immediately inside a suspend function, returning its Unit result.
 */
package app.solsalio.mobile

private suspend fun performBlock(block: () -> Unit) = block()
