/*
 * Shows the active call as a dialog: the status text sits above one video view per track, in a
 * scrolling column capped at 520 dp. Nothing is shown while the controller has no room. Each view
 * is a TextureViewRenderer that the room initialises and the track draws into. It is detached from
 * its track and released when it leaves composition.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer

/** The active call: its status, its video tracks (local first) and the button that ends it. */
@Composable
fun ConferenceDialog(conference: ConferenceController) {
    // Without a room there is nothing to initialise renderers with, so the composable returns
    // before building the dialog.
    val room = conference.room ?: return
    // The empty onDismissRequest keeps back presses and outside taps from closing the dialog, so
    // only the button that calls conference.close ends it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { Button(onClick = conference::close, content = ComposableSingletonsConferencePanelKt.endCallLabel) },
        title = { Text("Appel vidéo") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(conference.status)
                conference.tracks.forEach { track ->
                    key(track) {
                        // Inside key(track), each renderer stays bound to one track across
                        // recompositions. onRelease undoes the factory's addRenderer before the
                        // view is released.
                        AndroidView(
                            factory = { context -> TextureViewRenderer(context).also { room.initVideoRenderer(it); track.addRenderer(it) } },
                            onRelease = { track.removeRenderer(it); it.release() },
                            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f),
                        )
                    }
                }
            }
        },
    )
}
