/*
 * Starts playback of a chosen track when tapped, running on the given coroutine scope. The full
 * player opens only when PlayerHub.play returns true. Any other failure is shown through notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.data.PlayerHub
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal class HomeRecentPlay(private val scope: CoroutineScope, private val tracks: List<JsonElement>, private val index: Int, private val vm: AppViewModel, private val kind: String, private val item: JsonElement, private val position: Double, private val fullPlayer: () -> Unit, private val notice: (String) -> Unit, private val context: Context) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // An out-of-range index falls back to the first track, and an empty list does
                // nothing.
                val track = tracks.getOrNull(index) ?: tracks.firstOrNull() ?: return@launch
                if (PlayerHub.play(vm.service, kind, item, track, position)) fullPlayer()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Uses the error's message, or else the text fc returns for network_error.
                notice(error.message ?: fc(context, "network_error"))
            }
        }
    }
}
