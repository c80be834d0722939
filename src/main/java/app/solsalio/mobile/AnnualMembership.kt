package app.solsalio.mobile

import org.json.JSONObject

/**
 * Asks the backend for this device's annual term through [access], and keeps the last answer in
 * the vault so a later unlock can use it before asking again.
 */
class AnnualMembership(
    private val activity: MainActivity,
    private val vault: VaultStore,
    private val access: AccessClient,
) {
    /**
     * Enrols this device under [username] with an activation code from Licence.
     */
    fun fetch(username: String, code: String) =
        keep(access.enroll(username, code)).also { AppVariant.activationSucceeded(activity) }

    /**
     * Renews the term with a code from Licence, checked by signature before it is sent.
     */
    fun fetch(renewalCode: String): AnnualAccess {
        AnnualProof.checkCode(renewalCode, access.deviceId())
        return keep(access.memberCall("/v1/subscription/renew", JSONObject().put("code", renewalCode)))
    }

    fun fetch() = keep(access.memberCall("/v1/subscription"))

    /**
     * The last answer kept in the vault, while it still grants access.
     */
    fun cached(): AnnualAccess? = vault.readSystemBlob(BLOB)?.let { bytes ->
        try { read(JSONObject(String(bytes, Charsets.UTF_8))) } finally { bytes.fill(0) }
    }?.takeIf { it.active() }

    private fun read(json: JSONObject) =
        AnnualAccess(json.getString("username"), json.getLong("expires"), json.getLong("validUntil"))

    private fun keep(json: JSONObject): AnnualAccess {
        val term = read(json)
        val bytes = JSONObject().put("username", term.username).put("expires", term.expires)
            .put("validUntil", term.validUntil).toString().toByteArray(Charsets.UTF_8)
        try { vault.writeSystemBlob(BLOB, bytes) } finally { bytes.fill(0) }
        return term
    }

    private companion object {
        const val BLOB = "annual-access"
    }
}
