package app.solsalio.mobile

/**
 * An annual term as the backend answered it. expires is the end of the term and validUntil how
 * long this answer grants access, both in epoch seconds; MainActivity zeroes validUntil when a
 * term ends.
 */
data class AnnualAccess(val username: String, val expires: Long, val validUntil: Long) {
    fun active() = System.currentTimeMillis() / 1000 < minOf(expires, validUntil)
}
