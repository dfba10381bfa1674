/*
 * Renders the grid cell that asks for newer photos. A full-width button passes every state holder
 * it holds, plus the gallery URL, the workspace key and a final true flag, to more. The button
 * text comes from newerError, which picks retry over the normal label.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class NewerLoadItem(
    private val newer: MutableState<String?>,
    private val galleryUrl: String,
    private val currentKey: State<String>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val newerError: MutableState<Boolean>,
    private val workspaceKey: String,
    private val loading: MutableState<Boolean>,
    private val next: MutableState<String>,
    private val all: MutableState<List<JsonElement>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(
    ) {
        // The button is disabled whenever loading.value is true, so taps made while it is set
        // never reach more. The argument order here must match the parameter order of more.
        TextButton(
            onClick = {
                more(
                    galleryUrl,
                    scope,
                    loading,
                    newer,
                    next,
                    currentKey,
                    vm,
                    workspaceKey,
                    all,
                    newerError,
                    error,
                    true,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
        ) { Text(fc(if (newerError.value) "retry" else "photos_load_newer")) }
    }
}
