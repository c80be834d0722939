/*
 * Builds a LiveKit room whose media is end-to-end encrypted with one shared key. create checks the
 * key format, turns off LiveKit and WebRTC logging, initialises LiveKit with the application
 * context, and installs the key in a shared-key provider before creating the room with that
 * provider.
 */
package app.solsalio.mobile

import android.content.Context

import io.livekit.android.e2ee.BaseKeyProvider

object MediaEncryption {
    fun create(context: Context, key: String): io.livekit.android.room.Room {
        // Any key that is not exactly 43 letters, digits, underscores or hyphens throws
        // IllegalArgumentException before LiveKit is touched.
        require(mediaKeyPattern.matches(key))
        io.livekit.android.LiveKit.loggingLevel = io.livekit.android.util.LoggingLevel.OFF
        io.livekit.android.LiveKit.enableWebRTCLogging = false
        io.livekit.android.LiveKit.init(context.applicationContext)
        // With discardFrameWhenCryptorNotReady set, frames are dropped while the cryptor is not
        // ready; a failed setSharedKey throws before any room exists.
        return BaseKeyProvider(enableSharedKey = true, discardFrameWhenCryptorNotReady = true).let { provider ->
            check(provider.setSharedKey(key)) { "La clé média n'a pas pu être installée." }
            io.livekit.android.LiveKit.create(
                context,
                io.livekit.android.RoomOptions(
                    e2eeOptions = io.livekit.android.e2ee.E2EEOptions(provider),
                ),
            )
        }
    }

    private val mediaKeyPattern = Regex("[A-Za-z0-9_-]{43}")
}
