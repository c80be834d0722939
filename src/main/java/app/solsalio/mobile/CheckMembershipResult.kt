package app.solsalio.mobile

/**
 * MainActivity's membership check. A registration pair takes precedence over a renewal code.
 * Without force, a cached result is used before fetching.
 */
internal suspend fun AnnualMembership.fetchAccess(
    registration: Pair<String, String>?,
    activity: MainActivity,
    renewal: String?,
    force: Boolean,
): AnnualAccess =
    registration?.let { fetch(it.first, it.second) }
        ?: renewal?.let { fetch(renewalCode = it) }
        ?: if (force) fetch() else cached() ?: fetch()
