// Stand-in for the biometric sensor, a device that Robolectric does not have: it answers the
// prompt that androidx BiometricPrompt opened, as the sensor would, with a success that carries
// the prompt's own CryptoObject or with a cancel. It sits in androidx.biometric to reach the
// prompt's view model.
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

object SensorStandIn {
    private fun prompt(activity: FragmentActivity) =
        ViewModelProvider(activity)[BiometricViewModel::class.java]

    fun succeed(activity: FragmentActivity) = prompt(activity).run {
        setAuthenticationResult(BiometricPrompt.AuthenticationResult(
            cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
    }

    fun cancel(activity: FragmentActivity) = prompt(activity)
        .setAuthenticationError(BiometricErrorData(BiometricPrompt.ERROR_USER_CANCELED, "Annulé"))
}
