package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal suspend fun submitRelease(
    notice: (String) -> Unit, context: Context, close: () -> Unit,
    vm: AppViewModel, kind: String, title: JsonElement,
    chosen: MutableState<JsonElement?>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // The request runs on the IO dispatcher so the network call stays off the main thread.
        withContext(Dispatchers.IO) {
            vm.service.requestJson(
                "POST", "/api/admin/media/acquisition/$kind/${title.str("serviceId")}/releases",
                jb("token" to chosen.value!!.str("token")),
            )
        }
        // The choice is cleared and the dialog closed only after the request succeeds. A failure
        // leaves both in place.
        notice(context.fc("release_submitted")); chosen.value = null; close()
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
    } finally { busy.value = false }
}
