/*
 * Saves one person's Boolean setting and refreshes their row. Each call marks the row as saving
 * and clears its old error, then launches a coroutine that fetches the new person JSON and puts it
 * into the shared list, or records the failure against this id.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal class PersonSaveHandler(
    private val id: String,
    private val scope: CoroutineScope,
    private val saving: MutableState<String?>,
    private val rowError: MutableState<Pair<String, String>?>,
    private val changed: () -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val people: MutableState<List<JsonElement>>,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        saving.value = id
        rowError.value = null
        scope.launch {
            try {
                val response = offMain { vm.fetchPersonResponse(id, show) }
                val fresh = obj(response).getValue("person")
                // Only entries whose "id" equals this id are replaced. All other entries keep
                // their place.
                people.value = people.value.map { if (str(it, "id") == id) fresh else it }
                changed()
            } catch (e: CancellationException) {
                // Rethrowing cancellation keeps a cancelled scope from being shown as a row error.
                throw e
            } catch (e: Exception) {
                // The error is paired with the id so it shows on this row only. A null message
                // falls back to the "network_error" text.
                rowError.value = id to (e.message ?: context.fc("network_error"))
            } finally {
                // Runs on success, failure and cancellation alike.
                saving.value = null
            }
        }
    }
}
