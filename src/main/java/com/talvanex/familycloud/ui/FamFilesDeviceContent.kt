/*
 * Composable that shows device files and passes a location callback tied to the given state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FamFilesDeviceContent(
    model: AppViewModel,
    notice: (String) -> Unit,
    state: MutableState<String>,
) {
    DeviceFiles(model, notice, remember(state) { LocationsRef7(state) })
}
