/*
 * Polls the server every three seconds while any photo still has a pending thumbnail or date, and
 * swaps in refreshed rows. It stops once nothing is pending and rereads the shared list each
 * cycle, so rows added in the meantime are covered.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun refreshPendingPhotos(all: MutableState<List<JsonElement>>, vm: AppViewModel) {
    while (true) {
        // The exit check runs before the delay, so a list with nothing pending returns at once.
        if (all.value.none { it.str("thumb") == "pending" || it.flag("datePending") }) return
        delay(3000)
        // At most 200 ids go out per request, and the rest wait for later polls.
        val pending = all.value
            .filter { it.str("thumb") == "pending" || it.flag("datePending") }
            .take(200)
        try {
            val resp = offMain {
                vm.service.statuses(pending.map { JsonPrimitive(it.str("id")) })
            }
            val rows = resp.rows()
            val statuses = resp.obj()["statuses"]?.obj()

            val currentSorted = all.value
            val byId = rows.associateBy { it.str("id") }
            val refreshed = currentSorted.map { item ->
                val id = item.str("id")
                // A ready status only upgrades the thumbnail, so a pending date on that row stays
                // pending until the server returns the row itself.
                when {
                    // Rows returned by the server replace the local copy wholesale.
                    byId.containsKey(id) -> byId.getValue(id)
                    // The status map reports the thumbnail as ready but the row still reads pending
                    statuses?.get(id) == JsonPrimitive("ready") -> JsonObject(item.obj() + ("thumb" to "ready"
                        .let(::JsonPrimitive)))
                    else -> item
                }
            }
            all.value = sortedPhotos(refreshed)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // retry next poll
        }
    }
}
