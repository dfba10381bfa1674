/*
 * Shows how much media access camera backup has and offers a way to get more. Content only reads
 * the two caller-owned states: accessState for full access and limitedState for partial access.
 * From them it picks the status text, and when full access is missing it adds an explanation and a
 * full-width button. When access is full, a smaller text button still lets the user ask again.
 * Both buttons go through requestAccess, and whatever handles the launcher's result is responsible
 * for updating the states.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talvanex.familycloud.data.CameraBackup

internal class FamBackupAccessSection(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val accessState: MutableState<Boolean>,
    private val limitedState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            fc(
                when {
                    // Full access is checked first, so a true accessState wins even when
                    // limitedState is also true.
                    accessState.value -> "backup_access_full"
                    limitedState.value -> "backup_access_partial"
                    else -> "backup_access_none"
                }
            ),
            style = FcType.body
        )
        if (!accessState.value) {
            Text(
                fc("backup_access_explain"),
                color = p.textSecondary,
                style = FcType.body
            )
            Button(
                onClick = { requestAccess(context, permission, limitedState) },
                modifier = Modifier.fillMaxWidth()
            ) {
                // With limited access the label points to Android settings, matching
                // requestAccess, which opens the settings page in that case.
                Text(
                    fc(
                        if (limitedState.value) "backup_android_settings" else "backup_access"
                    )
                )
            }
        } else {
            TextButton(
                onClick = { requestAccess(context, permission, limitedState) },
                content = accessRequestLabel
            )
        }
    }
}

/** The smaller button's label once full access is held. */
internal val accessRequestLabel: @Composable RowScope.() -> Unit = { Text(fc("backup_access")) }

/**
 * Asks for media access, as FamSetup does: limited access can only be widened from the app's
 * system settings page, otherwise the system's permission dialog asks.
 */
internal fun requestAccess(
    context: Context,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    limitedState: MutableState<Boolean>,
) {
    // The package URI opens this app's own details page rather than the general settings list.
    if (limitedState.value) context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    else permission.launch(CameraBackup.permissions())
}
