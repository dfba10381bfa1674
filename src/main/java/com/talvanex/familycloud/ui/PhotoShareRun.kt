/*
 * Runs the retry-or-stop request for one photo-sharing job inside offMain and reports any failure
 * through notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.CancellationException

internal suspend fun runPhotoShareJob(
    notice: (String) -> Unit,
    context: Context,
    vm: AppViewModel,
    job: JsonElement,
    revision: MutableIntState,
) {
    try {
        offMain { photoShareJobRequest(vm, job) }
        // Reached only when the request returns, so a failed request leaves revision unchanged.
        revision.intValue += 1
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than shown as a notice.
        throw error
    } catch (error: Exception) {
        notice(error.message ?: context.fc("network_error"))
    }
}
