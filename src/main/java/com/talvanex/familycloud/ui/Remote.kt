package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.talvanex.familycloud.core.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Generic loadable remote value. [loading] starts true. */
data class Remote(val value: JsonElement = JsonNull, val loading: Boolean = true, val error: String? = null)

/**
 * Loads a server value off the main thread and loads it again whenever [key] changes. A reload
 * keeps the last value on screen while it runs; a failure keeps it too and carries the server's
 * message, or the network note when the server could not be reached.
 */
@Composable fun remote(key: Any?, initial: JsonElement = JsonNull, load: suspend () -> JsonElement): Remote {
    val context = LocalContext.current
    var state by remember { mutableStateOf(Remote(initial)) }
    val current by rememberUpdatedState(load)
    LaunchedEffect(key) {
        state = state.copy(loading = true, error = null)
        state = try {
            Remote(offMain { current() }, loading = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.copy(loading = false, error = if (e is ApiException) e.message else fc(context, "network_error"))
        }
    }
    return state
}

/**
 * Runs [work] off the main thread and comes back to the main thread before the caller resumes, so
 * what the caller then writes, and the frame that starts, happen there whatever dispatcher it
 * resumes on (a Compose test's resumes on the thread that ran [work], and recomposes there).
 */
internal suspend fun <T> offMain(work: suspend () -> T): T =
    withContext(Dispatchers.Main.immediate) { withContext(Dispatchers.IO) { work() } }
