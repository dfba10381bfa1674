/*
 * Sends the inverse of listed to the item's state endpoint off the main thread. It then flips
 * listed locally and reports any failure through notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addToWatchlist(
    notice: (String) -> Unit,
    context: Context,
    vm: AppViewModel,
    id: String,
    listed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        offMain {
            vm.service.requestJson(
                "PUT", "/api/media/items/${enc(id)}/state",
                jb("watchlist" to !listed.value),
            )
        }
        // Runs only after the PUT returns, so a failed request leaves listed unchanged. busy is
        // still cleared in every case.
        listed.value = !listed.value
    } catch (e: Exception) {
        notice(e.message ?: fc(context, "network_error"))
    } finally {
        busy.value = false
    }
}
