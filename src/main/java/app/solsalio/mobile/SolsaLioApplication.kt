/*
 * Application subclass that initializes AppNetwork with itself when the process starts.
 */
package app.solsalio.mobile

import android.app.Application

class SolsaLioApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppNetwork.initialize(this)
    }
}
