/*
 * Composable that shows device files for the standard Downloads directory type, with a location
 * callback tied to the given state.
 */
package com.talvanex.familycloud.ui

import android.os.Environment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FamFilesDownloadsContent(
    model: AppViewModel,
    notice: (String) -> Unit,
    state: MutableState<String>,
) {
    DeviceFiles(
        model,
        notice,
        remember(state) { LocationsRef8(state) },
        Environment.DIRECTORY_DOWNLOADS,
    )
}
