package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.data.PlayerHub
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// The app's shared actions behind the content's lambdas (WatchHandler, NoticeHandler*): play a
// video from where the user left it, and show a notice in the snackbar.
internal object FamAppHandlers {
    fun watch(
        scope: CoroutineScope,
        model: AppViewModel,
        context: Context,
        fullPlayer: MutableState<Boolean>,
        snack: SnackbarHostState,
        item: JsonElement,
    ): Unit {
        // Cancelling the scope stops the lookup and playback start. A cancellation is rethrown
        // below, so it is not reported as an error.
        scope.launch {
            try {
                val state =
                    withContext(Dispatchers.IO) {
                        // The saved state is read on the IO dispatcher. The rest of the block
                        // resumes on the scope's own dispatcher.
                        model.service.state()
                    }
                // Rows are matched to the item by their "id" strings. A missing row means
                // playback starts from the beginning.
                val saved =
                    state.rows().firstOrNull { row -> row.str("id") == item.str("id") }
                // Resume from the saved position unless the video was already watched.
                val shouldResume = saved != null && !(saved.flag("watched"))
                // An unseen item or one flagged "watched" starts at 0.0 seconds. Otherwise
                // playback resumes at its stored "positionSeconds".
                val position = if (shouldResume && saved != null) saved.num("positionSeconds") else 0.0
                // The full player opens only when play reports success, so a failed start
                // leaves the current screen as it is.
                if (PlayerHub.play(model.service, "video", item, positionSeconds = position)) {
                    fullPlayer.value = true
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation working. Without it, the generic
                // handler below would show a notice for a normal cancel.
                throw error
            } catch (error: Exception) {
                // Errors without a message fall back to the localized "network_error" text.
                val message = error.message ?: fc(context, "network_error")
                notice(scope, snack, message)
            }
        }
    }

    fun notice(scope: CoroutineScope, snack: SnackbarHostState, message: String) {
        scope.launch { snack.showSnackbar(message) }
    }
}
