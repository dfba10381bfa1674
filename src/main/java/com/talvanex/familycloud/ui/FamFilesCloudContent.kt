/*
 * Composable that shows the cloud file browser with a location callback built from the shared
 * state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FamFilesCloudContent(
    model: AppViewModel,
    app: Screen.App,
    destination: Destination,
    notice: (String) -> Unit,
    view: (FileView) -> Unit,
    state: MutableState<String>,
) {
    // Because remember is keyed on state, the same LocationsRef9 is kept across recompositions
    // until another state object arrives.
    CloudFilesBrowser(model, app, destination, notice, view, remember(state) { LocationsRef9(state) })
}
