/*
 * Runs one end-to-end encrypted video call at a time. create asks the access service for a room,
 * makes a random media key, builds an invitation and joins it the same way a guest would. join
 * checks the invitation, starts an event collector that ends the call on any encryption failure,
 * unencrypted track or departure, then connects and subscribes only to GCM-encrypted publications.
 * room, tracks and status are Compose state; close resets them, and a new call needs room cleared
 * first.
 */
package app.solsalio.mobile

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.livekit.android.ConnectOptions
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoTrack
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.LivekitModels
import org.json.JSONObject

class ConferenceController(
    private val context: Context,
    private val access: AccessClient,
    private val scope: CoroutineScope,
) {
    /**
     * Holds roomId and ownerCapability, set only by create; close consumes it once to ask the
     * service to close the room.
     */
    private var owner: Pair<String, String>? = null
    /**
     * Collector job for room events; cancelled in close so no later event acts on a cleared call.
     */
    private var events: Job? = null
    var room by mutableStateOf<Room?>(null)
        private set
    var tracks by mutableStateOf<List<VideoTrack>>(emptyList())
        private set
    var status by mutableStateOf("Aucun appel en cours")
        private set

    suspend fun create(): String {
        AppNetwork.requireMedia()
        check(room == null) { "Terminez d'abord l'appel en cours." }
        val created = withContext(Dispatchers.IO) { access.createRoom() }
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        // 32 random bytes give 43 unpadded base64url characters (256 bits / 6 = 42.67, rounded
        // up), which is exactly what join's regex accepts.
        val encodedKey = try {
            Base64.encodeToString(key, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        } finally {
            // Only the raw bytes are zeroed; the encoded key stays in the invitation string.
            key.fill(0)
        }
        val invitation = JSONObject()
            .put("roomId", created.getString("roomId"))
            .put("capability", created.getString("capability"))
            .put("key", encodedKey)
        // Set before joining so that close in the catch below also asks the service to close the
        // newly created room.
        owner = created.getString("roomId") to created.getString("ownerCapability")
        try {
            join(invitation)
        } catch (error: Exception) {
            close()
            throw error
        }
        // The result looks like "CMCALL1:{\"roomId\":…,\"capability\":…,\"key\":…}" and is parsed
        // back by join(raw).
        return "$inviteScheme$invitation"
    }

    suspend fun join(raw: String) {
        // Malformed JSON after the prefix throws from JSONObject, so bad input fails before any
        // network call.
        require(raw.startsWith(inviteScheme) && raw.length < 2_000)
        join(JSONObject(raw.removePrefix(inviteScheme)))
    }

    private suspend fun join(invitation: JSONObject) {
        AppNetwork.requireMedia()
        check(room == null) { "Terminez d'abord l'appel en cours." }
        // 32-byte key as unpadded base64url
        require(Regex("[A-Za-z0-9_-]{43}").matches(invitation.getString("key")))
        val joined = withContext(Dispatchers.IO) {
            access.joinRoom(invitation.getString("roomId"), invitation.getString("capability"))
        }
        // Any other server URL is refused before a room object is built.
        require(joined.getString("url") == "wss://calls.example")
        val encryptedRoom = MediaEncryption.create(context, invitation.getString("key"))
        room = encryptedRoom
        status = "Connexion à l'appel chiffré…"
        // Launched before connect so that events raised during connection are already checked.
        events = scope.launch {
            encryptedRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.TrackE2EEStateEvent -> if (event.state in setOf(E2EEState.MISSING_KEY, E2EEState.ENCRYPTION_FAILED, E2EEState.DECRYPTION_FAILED, E2EEState.INTERNAL_ERROR)) { close(); status = "Appel interrompu : le chiffrement n'a pas pu être validé." }
                    is RoomEvent.ParticipantDisconnected -> { close(); status = "Un participant est parti. Créez un nouvel appel pour renouveler les clés." }
                    is RoomEvent.TrackSubscribed -> if (event.publication.encryptionType != LivekitModels.Encryption.Type.GCM) { close(); status = "Appel interrompu : un flux non chiffré a été annoncé." } else updateTracks(encryptedRoom)
                    is RoomEvent.TrackUnsubscribed -> updateTracks(encryptedRoom)
                    is RoomEvent.TrackPublished -> (event.publication as? RemoteTrackPublication)?.let { publication ->
                        if (publication.encryptionType != LivekitModels.Encryption.Type.GCM) { close(); status = "Flux non chiffré refusé." }
                        else publication.setSubscribed(true)
                    }
                    is RoomEvent.Disconnected -> { close(); status = "Appel terminé." }
                    else -> Unit
                }
            }
        }
        try {
            // With autoSubscribe off, no remote track is received until its encryption type has
            // been checked.
            encryptedRoom.connect(joined.getString("url"), joined.getString("token"), ConnectOptions(autoSubscribe = false))
            // Publications that already exist when connect returns are checked here, since only
            // later ones come through TrackPublished.
            encryptedRoom.remoteParticipants.values.forEach { participant -> participant.trackPublications.values.forEach { publication ->
                check(publication.encryptionType == LivekitModels.Encryption.Type.GCM) { "Flux non chiffré refusé." }
                (publication as? RemoteTrackPublication)?.setSubscribed(true)
            } }
            encryptedRoom.localParticipant.setMicrophoneEnabled(true)
            encryptedRoom.localParticipant.setCameraEnabled(true)
            updateTracks(encryptedRoom)
            status = "Appel avec chiffrement média activé · identité à vérifier"
        } catch (error: Exception) {
            close()
            throw IllegalStateException("Impossible d'établir l'appel chiffré.", error)
        }
    }

    private fun updateTracks(current: Room) {
        // Local video comes first, then remote; publications without a VideoTrack attached are
        // skipped.
        tracks = (listOf(current.localParticipant) + current.remoteParticipants.values).flatMap { participant ->
            participant.trackPublications.values.mapNotNull { (it.track as? VideoTrack) }
        }
    }

    fun close() {
        // When called from inside the collector, this cancels the collector's own job, but the
        // rest of close still runs; the handler then overwrites status with its own message.
        events?.cancel()
        events = null
        val active = room
        // Cleared before disconnecting, so the next create or join passes its room check.
        room = null
        tracks = emptyList()
        active?.disconnect()
        active?.release()
        status = "Appel terminé"
        val closing = owner
        owner = null
        // Fire-and-forget on IO; any failure to close the room on the service is swallowed.
        if (closing != null) scope.launch(Dispatchers.IO) { runCatching { access.closeRoom(closing.first, closing.second) } }
    }

    companion object {
        private const val inviteScheme = "CMCALL1:"
    }
}
