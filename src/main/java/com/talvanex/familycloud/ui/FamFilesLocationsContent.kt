/*
 * Composable that shows the locations list and passes a callback that writes its string argument
 * into state.value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FamFilesLocationsContent(
    model: AppViewModel,
    state: MutableState<String>,
) {
    FilesLocations(model, remember(state) { { it: String -> state.value = it } })
}
