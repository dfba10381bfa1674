/*
 * Acts on near-end-of-grid signals. Each true value that arrives while rows are loaded passes all
 * the held timeline state to more. False values, and any value that arrives while the list is
 * empty, are ignored.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

internal class PhotoTimelineNewerCollector(
    private val all: MutableState<List<JsonElement>>,
    private val galleryUrl: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val newer: MutableState<String?>,
    private val next: MutableState<String>,
    private val currentKey: State<String>,
    private val vm: AppViewModel,
    private val workspaceKey: String,
    private val newerError: MutableState<Boolean>,
    private val error: MutableState<String?>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Requiring loaded rows means more is never called before the first page has filled the
        // list.
        if (value && all.value.isNotEmpty()) {
            more(galleryUrl, scope, loading, newer, next, currentKey, vm, workspaceKey, all, newerError, error)
        }
    }
}
