package app.solsalio.mobile

/**
 * A registration pair takes precedence over a renewal code. Without force, a cached result is used
 * before fetching.
 */
private suspend fun checkMembershipResult(
    registration: Pair<String, String>?,
    activity: MainActivity,
    renewal: String?,
    force: Boolean,
): AnnualAccess =
    registration?.let { activity.membership.fetch(it.first, it.second) }
        ?: renewal?.let { activity.membership.fetch(renewalCode = it) }
        ?: if (force) activity.membership.fetch() else activity.membership.cached() ?: activity.membership.fetch()
