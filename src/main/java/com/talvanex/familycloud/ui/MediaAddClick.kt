/*
 * Click handler that turns a media search result into either a selection or a submitted request.
 * For non-video sections, and for admin clicks on video, it only writes JSON into selectedJson. On
 * the admin path the id is first replaced, so providerId 42 with kind movie becomes new-movie-42.
 * Other video clicks set requestBusy, clear requestError, then launch a coroutine that submits the
 * request and stores the response in resultJson.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class MediaAddClick(
    private val section: MediaDownloadSection,
    private val item: JsonElement,
    private val admin: Boolean,
    private val scope: CoroutineScope,
    private val selectedJson: MutableState<String?>,
    private val kind: String,
    private val requestBusy: MutableState<Boolean>,
    private val requestError: MutableState<String?>,
    private val context: Context,
    private val vm: AppViewModel,
    private val resultJson: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (!section.video) {
            selectedJson.value = item.toString()
            return
        }
        if (admin) {
            val copy = obj(item).toMutableMap()
            copy["id"] = JsonPrimitive("new-$kind-${str(item, "providerId")}")
            selectedJson.value = JsonObject(copy).toString()
            return
        }

        requestBusy.value = true
        requestError.value = null
        scope.launch {
            try {
                val response = offMain {
                    submitMediaRequest(vm, item, kind)
                }
                resultJson.value = response.toString()
                RequestRevision.changed()
            } catch (exc: Exception) {
                // Falls back to the network_error text when the exception carries no message.
                requestError.value = exc.message ?: fc(context, "network_error")
            } finally {
                // Runs on success and failure alike, so the busy flag never stays set.
                requestBusy.value = false
            }
        }
    }
}
