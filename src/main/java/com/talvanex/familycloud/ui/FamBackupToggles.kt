/*
 * Renders the camera backup switches for on/off, Wi-Fi only, charging only and including existing
 * media, each bound to a caller-owned MutableState. Every switch writes its state directly, with
 * one exception. Turning backup on without media access sets enableAfterAccessState and calls
 * requestAccess instead, leaving enabledState false until other code acts on the access result.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FamBackupToggles(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val enabledState: MutableState<Boolean>,
    private val wifiState: MutableState<Boolean>,
    private val chargingState: MutableState<Boolean>,
    private val existingState: MutableState<Boolean>,
    private val accessState: MutableState<Boolean>,
    private val enableAfterAccessState: MutableState<Boolean>,
    private val limitedState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Toggle(
            fc("backup_enabled"),
            enabledState.value,
            { enabled ->
            // Turning backup on without media access asks for access first and enables afterwards
            if (enabled && !accessState.value) {
                // Records the pending wish to enable; enabledState itself is left unchanged here.
                enableAfterAccessState.value = true
                requestAccess(context, permission, limitedState)
            } else {
                // Turning backup off always lands here, whether or not access is held.
                enabledState.value = enabled
            }
        })
        Toggle(
            fc("backup_wifi"),
            wifiState.value,
            { wifiState.value = it })
        Toggle(
            fc("backup_charging"),
            chargingState.value,
            { chargingState.value = it })
        Toggle(
            fc("backup_existing"),
            existingState.value,
            { existingState.value = it })
        // Shown only when backup is on and existing media is excluded: enabled true with existing
        // false shows the note, and any other combination hides it.
        if (enabledState.value && !existingState.value) {
            Text(
                fc("backup_existing_off"),
                color = p.muted,
                style = FcType.meta
            )
        }
    }
}
