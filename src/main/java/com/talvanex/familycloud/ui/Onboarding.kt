/*
 * Walks a signed-in user through a short first-run flow and records that it was done. One step
 * counter picks the page the column shows. Admins get four pages (welcome, storage, photos,
 * preferences) and others three, with no storage page. Camera-backup choices start from
 * CameraBackup's stored prefs and current read permission, and are held in local Compose state
 * while the user moves through. They are acted on only when the last page's button is pressed,
 * which either starts or disables backup, and both finishing and skipping set a per-user onboarded
 * flag before calling onDone.
 */
package com.talvanex.familycloud.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.data.CameraBackup

@Composable
fun Onboarding(me: Me, onDone: () -> Unit) {
  val context = LocalContext.current
  var step by remember { mutableIntStateOf(0) }
  // These initial values are read once, on first composition; later edits live only in these
  // states until the final button uses them.
  var storageGranted by remember { mutableStateOf(CameraBackup.canRead(context)) }
  var wifiEnabled by remember { mutableStateOf(CameraBackup.prefs(context).getBoolean("wifi", true)) }
  var chargingOnly by remember { mutableStateOf(CameraBackup.prefs(context).getBoolean("charging", false)) }
  var existingEnabled by remember { mutableStateOf(CameraBackup.prefs(context).getBoolean("existing", true)) }
  var backupEnabled by remember { mutableStateOf(CameraBackup.enabled(context)) }
  // The callback ignores the per-permission result map and re-checks readability, so the photos
  // and preferences pages show the access actually held.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
    storageGranted = CameraBackup.canRead(context)
  }
  // Admins get an extra storage page at index 1, so in both cases the photos page is at steps - 2
  // and preferences at steps - 1.
  val steps = if (me.isAdmin) 4 else 3

  Column(
    modifier = Modifier
      .fillMaxSize()
      .statusBarsPadding()
      .navigationBarsPadding()
      .padding(26.dp)
      .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(18.dp),
  ) {
    Text("HomeVault", style = FcType.title, color = p.text)
    // Counts the current page as reached: an admin on step 1 sees (1 + 1) / 4 = 0.5 of the bar.
    LinearProgressIndicator(
      progress = { (step + 1) / steps.toFloat() },
      modifier = Modifier.fillMaxWidth(),
      color = p.accentOn,
    )

    if (step == 0) {
      Text(stringResource(if (me.isAdmin) R.string.onboarding_owner_welcome else R.string.onboarding_welcome), style = FcType.display, color = p.text)
      Text(stringResource(if (me.isAdmin) R.string.onboarding_owner_intro else R.string.onboarding_family_intro), style = FcType.body, color = p.textSecondary)
    } else if (me.isAdmin && step == 1) {
      Text(stringResource(R.string.onboarding_owner_storage), style = FcType.title, color = p.text)
      // Converts bytes to binary gigabytes with one decimal: 5368709120 bytes gives 5.0 GiB.
      Text(stringResource(R.string.onboarding_storage) + ": " + "%.1f GiB".format(me.quotaBytes / 1024.0 / 1024.0 / 1024.0), style = FcType.body, color = p.textSecondary)
      Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://homevault.example/admin.html"))) }) { Text(stringResource(R.string.admin_title)) }
    } else if (step == steps - 2) {
      Text(stringResource(R.string.onboarding_photos), style = FcType.title, color = p.text)
      Text(stringResource(R.string.onboarding_photo_intro), style = FcType.body, color = p.textSecondary)
      Button(onClick = { launcher.launch(CameraBackup.permissions()) }) { Text(stringResource(R.string.onboarding_grant)) }
      if (!storageGranted) Text(stringResource(R.string.onboarding_permission_missing), style = FcType.body, color = p.textSecondary)
    } else {
      Text(stringResource(R.string.onboarding_preferences), style = FcType.title, color = p.text)
      // The box shows unchecked while permission is missing, even if backupEnabled is true, and
      // the final button applies the same combined check.
      ToggleRow(stringResource(R.string.onboarding_enable), backupEnabled && storageGranted) { backupEnabled = it }
      ToggleRow(stringResource(R.string.onboarding_wifi), wifiEnabled) { wifiEnabled = it }
      ToggleRow(stringResource(R.string.onboarding_charging), chargingOnly) { chargingOnly = it }
      ToggleRow(stringResource(R.string.onboarding_existing), existingEnabled) { existingEnabled = it }
      Text(stringResource(R.string.onboarding_backup_pending), style = FcType.body, color = p.textSecondary)
    }

    Spacer(Modifier.height(10.dp))
    // Advances the page until the last index; only on the last page does a press apply the
    // collected choices.
    Button(
      onClick = {
        if (step < steps - 1) step++
        else {
          if (backupEnabled && storageGranted) CameraBackup.start(context, me.id, wifiEnabled, chargingOnly, existingEnabled)
          else CameraBackup.disable(context)
          // The flag is keyed by user id, so each account is marked as onboarded separately.
          CameraBackup.prefs(context).edit().putBoolean("onboarded-${me.id}", true).apply()
          onDone()
        }
      },
      modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(if (step < steps - 1) R.string.onboarding_continue else R.string.onboarding_finish)) }
    // Skip can be pressed on any page and marks onboarding done without calling start or disable,
    // so the toggles chosen here are not applied.
    TextButton(onClick = {
      CameraBackup.prefs(context).edit().putBoolean("onboarded-${me.id}", true).apply()
      onDone()
    }) { Text(stringResource(R.string.onboarding_skip)) }
  }
}

/**
 * Places a checkbox beside a label that takes the remaining width; rows are top-aligned and the
 * label gets 12 dp of top padding.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
    Checkbox(checked, onChange)
    Text(label, Modifier.weight(1f).padding(top = 12.dp), style = FcType.body, color = p.text)
  }
}
