/*
 * Two Compose views for app updates. FamAppUpdates is a manual check panel: a button runs
 * vm.checkAppUpdate in a coroutine, and the outcome shows a failure line, an available update with
 * an install button, or an up-to-date message. AppUpdateNotice is a banner driven by Screen.App
 * fields (update, updateNoticeVisible, updateProgress) with install, dismiss and remind-later
 * actions. Both read updateProgress the same way: a negative value hides the progress bar and
 * enables install, and a value of zero or more shows the bar and disables install.
 */
package com.talvanex.familycloud.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.coroutines.launch

/** Manual About-page updates. */

@Composable
fun FamAppUpdates(vm: AppViewModel) {
    val context = LocalContext.current
    // The coroutine scope is tied to this composition, so a running check is cancelled if the
    // panel leaves composition.
    val scope = rememberCoroutineScope()
    // These flags are remembered without keys: they survive recomposition but reset when the panel
    // is recreated.
    var checking by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<FamilyCloudApi.VersionInfo?>(null) }
    val state = vm.screen.collectAsState().value
    // Falls back to -1 when the screen is not Screen.App, so the bar stays hidden and install
    // stays enabled.
    val progress = (state as? Screen.App)?.updateProgress ?: -1

    Column(
        modifier = Modifier.fillMaxSize().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(fc("about"), style = FcType.title)
        Text(
            "famApp 0.13.39", style = FcType.item,
            modifier = Modifier.testTag("app:version"),
        )
        Text("developer.example", style = FcType.meta, color = p.muted)
        Button(
            modifier = Modifier.testTag("app:check-update"),
            enabled = !checking,
            onClick = {
                checking = true
                failed = false
                scope.launch {
                    val result = vm.checkAppUpdate()
                    // A null result counts as failure, and info is overwritten with it, so an
                    // earlier update disappears; checked becomes true only on a non-null result.
                    info = result
                    failed = result == null
                    checked = result != null
                    checking = false
                }
            },
        ) { Text(fc(if (checking) "update_checking" else "update_check")) }

        // The delegated var is copied to a local val so the null check below can smart-cast it.
        val update = info
        // Order matters: failure wins first. A non-null result with versionCode of 92 or less
        // falls through to the up-to-date branch, because checked is then true.
        if (failed) {
            Text(fc("update_check_failed"), color = p.danger)
        } else if (update != null && update.versionCode > 92) {
            Text(
                context.getString(R.string.fa_update_available_version, update.versionName),
                style = FcType.item,
            )
            Text(update.notes, style = FcType.body)
            // Disabled while progress is zero or more, so a second install cannot start during a
            // running one.
            Button(
                modifier = Modifier.testTag("app:install-update"),
                enabled = progress < 0,
                onClick = { vm.installUpdate(update) },
            ) { Text(fc("update_must")) }
        } else if (checked && !checking) {
            Text(fc("update_current"), style = FcType.body)
        }
        // updateProgress is divided by 100, so a value of 40 draws the bar at 0.4 and labels it
        // "40%".
        if (progress >= 0) {
            LinearProgressIndicator(
                progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(),
            )
            Text("$progress%", style = FcType.meta)
        }
    }
}

@Composable
fun AppUpdateNotice(vm: AppViewModel, state: Screen.App) {
    // Renders nothing when there is no pending update or the notice is hidden; both checks run
    // before any layout.
    val update = state.update ?: return
    if (!state.updateNoticeVisible) return
    val context = LocalContext.current
    // Keyed on versionCode, so a newer update starts with the reminder menu closed.
    var reminders by remember(update.versionCode) { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("update:notice"),
        shape = RoundedCornerShape(22.dp),
        color = p.panel2,
        shadowElevation = 5.dp,
        border = BorderStroke(1.dp, p.accentOn.copy(alpha = .25f)),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = p.accentOn.copy(alpha = .16f),
                ) {
                    Icon(
                        painterResource(R.drawable.ic_arrow_down),
                        contentDescription = null, tint = p.accentOn,
                        modifier = Modifier.padding(8.dp).size(16.dp),
                    )
                }
                Text(
                    context.getString(R.string.fa_update_available_version, update.versionName),
                    style = FcType.item, modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = { vm.dismissUpdate(update.versionCode) },
                    modifier = Modifier.testTag("update:dismiss"),
                ) {
                    Icon(painterResource(R.drawable.ic_close), contentDescription = fc("close"))
                }
            }
            if (state.updateProgress >= 0) {
                LinearProgressIndicator(
                    progress = { state.updateProgress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Uses the same rule as the panel: install is enabled only while no progress value
                // is set.
                Button(
                    enabled = state.updateProgress < 0,
                    onClick = { vm.installUpdate(update) },
                    modifier = Modifier.testTag("update:install"),
                ) { Text(fc("update_must"), maxLines = 1) }
                Box {
                    OutlinedButton(
                        onClick = { reminders = true },
                        modifier = Modifier.testTag("update:remind"),
                    ) { Text(fc("update_reminder"), maxLines = 1) }
                    DropdownMenu(expanded = reminders, onDismissRequest = { reminders = false }) {
                        // Each number is passed both as the plural quantity and as the format
                        // argument. Choosing one stores the interval in days, closes the menu and
                        // shows a confirmation toast.
                        listOf(1, 7, 30, 90, 180, 365).forEach { days ->
                            androidx.compose.material3.DropdownMenuItem(
                                text = {
                                    Text(
                                        context.resources.getQuantityString(
                                            R.plurals.fa_update_reminder_days_option, days, days,
                                        ),
                                    )
                                },
                                onClick = {
                                    vm.setUpdateReminderInterval(days)
                                    reminders = false
                                    Toast.makeText(
                                        context, context.getString(R.string.fa_update_reminder_saved),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
