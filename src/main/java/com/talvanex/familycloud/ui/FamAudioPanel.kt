/*
 * Shows a playlist's name, its track count and a play button. On press, the button fetches each
 * distinct album once, pairs every playlist track with the matching entry in that album's track
 * list, and passes the album-track pairs to PlayerHub.playQueue in playlist order. Any exception
 * during fetching or matching is shown through notice, with a localized fallback when it has no
 * message.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvanex.familycloud.data.PlayerHub
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

@Composable
internal fun ColumnScope.FamAudioPanelContent(list: JsonElement, scope: CoroutineScope, vm: AppViewModel, context: Context, notice: (String) -> Unit) {
    Text(str(list, "name"), style = FcType.title)
    Text("${rows(list, "tracks").size} ${fc("tracks")}", color = p.muted)
    // The click lambda is remembered against every value it captures, so it is rebuilt only when
    // one of them changes.
    Button(onClick = remember(scope, list, vm, context, notice) {
        {
            scope.launch {
                val tracks = rows(list, "tracks")
                // An empty playlist does nothing: it sends no request and shows no notice.
                if (tracks.isEmpty()) return@launch
                try {
                    // Each track is resolved against its album's full entry before queueing
                    val items = offMain {
                        // distinct keeps it to one request per album, so tracks from albums A, A
                        // and B make two GET calls.
                        val albums = tracks.map { str(it, "albumId") }.distinct().associateWith { albumId ->
                            vm.service.requestJson("GET", "/api/audio/music/items/${enc(albumId)}")
                        }
                        tracks.map { track ->
                            val album = albums.getValue(str(track, "albumId"))
                            // A track missing from its album's list aborts the whole queue with an
                            // IOException, which the catch below turns into a notice.
                            val orderedTrack = rows(album, "tracks").firstOrNull { str(it, "id") == str(track, "id") }
                                ?: throw IOException(fc(context, "no_audio"))
                            album to orderedTrack
                        }
                    }
                    PlayerHub.playQueue(vm.service, "music", items)
                } catch (error: Exception) {
                    notice(error.message ?: fc(context, "network_error"))
                }
            }
        }
    }) { buttonLabel() }
}

/** The playlist's button: it plays the whole list. */
private val buttonLabel: @Composable RowScope.() -> Unit = { Text(fc("play")) }
