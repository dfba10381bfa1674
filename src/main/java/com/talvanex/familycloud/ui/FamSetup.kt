/*
 * Builds a setup wizard whose pages depend on the signed-in member, together with a camera-backup
 * settings panel that works both inside the wizard and on its own. FamSetup keeps the current step
 * as a saveable index into a page list that it rebuilds on every composition. The last page writes
 * a per-account onboarded flag and then calls vm.finishOnboarding. FamBackupPreferences keeps
 * edited settings in local state seeded from CameraBackup.prefs, re-reads permission state on
 * resume and after permission requests, and loads albums off the main thread. On save it either
 * hands the settings to CameraBackup.start or writes them to prefs and disables backup, and it
 * compares edits against prefs to report unsaved changes to BackupStatus.
 */
package com.talvanex.familycloud.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.data.CameraBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a header with a step counter and progress bar, then the current page, an error line, and
 * the Back and Next buttons; for example, an admin with photo access gets four pages, and step 2
 * shows "3/4".
 */
@Composable
fun FamSetup(vm: AppViewModel, me: Me) {
    val context = LocalContext.current
    // Filled through FamPeople's error callback; plain remember, so unlike step it does not
    // survive recreation.
    var error by remember { mutableStateOf("") }
    // rememberSaveable keeps the wizard position across configuration changes.
    val step = rememberSaveable { mutableIntStateOf(0) }
    // Welcome is always first and review always last; owner appears only for admins, and backup
    // only when access grants "photos", so a non-admin without photos sees two pages.
    val pages = buildList { add("welcome"); if (me.isAdmin) add("owner"); if (me.access.grants("photos")) add("backup"); add("review") }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(22.dp), verticalAlignment = Alignment.CenterVertically) {
            Mark(40)
            Text("famApp", Modifier.padding(start = 14.dp).weight(1f), style = FcType.title)
            Text("${step.intValue + 1}/${pages.size}", style = FcType.meta, color = p.muted)
        }
        // Progress is (step + 1) / size, so the first of four pages shows 0.25 and the last page
        // fills the bar.
        LinearProgressIndicator(progress = { (step.intValue + 1f) / pages.size }, Modifier.fillMaxWidth())
        // Dispatches on the page name; any name not matched above falls through to the review
        // page.
        Box(Modifier.weight(1f)) { when (pages[step.intValue]) {
            "welcome" -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                Spacer(Modifier.height(28.dp)); Mark(82)
                Text(fc(if (me.isAdmin) "setup_owner" else "setup_title"), style = FcType.display, color = p.text)
                Text(fc(if (me.isAdmin) "setup_owner_sub" else "setup_family_sub"), style = FcType.body, color = p.textSecondary)
                Panel { Text(me.name, style = FcType.title); Text("${vm.formatSize(me.usageBytes)} / ${vm.formatSize(me.quotaBytes)}", style = FcType.meta, color = p.muted); Text(fc("privacy"), style = FcType.body, color = p.textSecondary) }
            }
            "owner" -> FamPeople(vm, { error = it }, {})
            "backup" -> FamBackupPreferences(me.id) { step.intValue++ }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                PageHeading(fc("setup_review")); Text(fc("setup_summary"), style = FcType.body, color = p.textSecondary)
                if (me.access.grants("photos")) Panel {
                    Text(fc("photo_backup"), style = FcType.title)
                    // Reads the stored backup state and the live permission directly, not the
                    // backup page's unsaved edits.
                    Text(fc(if (CameraBackup.enabled(context) && CameraBackup.canRead(context)) "backup_summary_on" else "backup_summary_off"), style = FcType.body)
                    Text(fc("backup_limit"), style = FcType.meta, color = p.muted)
                    // indexOf finds the backup page because this panel is shown under the same
                    // photos grant that added "backup" to pages.
                    OutlinedButton({ step.intValue = pages.indexOf("backup") }) { Text(fc("cancel")) }
                }
            }
        } }
        if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 22.dp), color = p.accentOn)
        Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Hidden on the first page, so step never drops below 0.
            if (step.intValue > 0) OutlinedButton({ step.intValue-- }, Modifier.weight(1f)) { Text(fc("back")) }
            Button({
                // On the backup page this button reads "not_now" and disables backup before moving
                // on, so skipping leaves backup off even if switches were flipped without saving.
                if (pages[step.intValue] == "backup") CameraBackup.disable(context)
                // Before the last page it only advances; on the last page it stores
                // "onboarded-<id>" in the backup prefs with apply, which writes asynchronously,
                // and then ends onboarding.
                if (step.intValue < pages.lastIndex) step.intValue++
                else { CameraBackup.prefs(context).edit().putBoolean("onboarded-${me.id}", true).apply(); vm.finishOnboarding() }
            }, Modifier.weight(1f)) { Text(fc(if (pages[step.intValue] == "backup") "not_now" else if (step.intValue < pages.lastIndex) "next" else "setup_finish")) }
        }
    }
}

/**
 * account keys every saveable field, so a different account reseeds the edits from prefs; a null
 * onSaved means standalone use with a plain "save" label.
 */
@Composable
fun FamBackupPreferences(account: Long, onSaved: (() -> Unit)? = null) {
    val context = LocalContext.current
    val prefs = remember { CameraBackup.prefs(context) }
    var read by remember { mutableStateOf(CameraBackup.canRead(context)) }
    var limited by remember { mutableStateOf(CameraBackup.hasLimitedAccess(context)) }
    var refresh by remember { mutableIntStateOf(0) }
    var albums by remember { mutableStateOf(listOf<CameraBackup.Album>()) }
    // Stored in saved state as a list and rebuilt as a set; a missing stored set starts as empty.
    var chosen by rememberSaveable(account, stateSaver = listSaver<Set<String>, String>({ it.toList() }, { it.toSet() })) { mutableStateOf(prefs.getStringSet("albums", null)?.toSet() ?: emptySet()) }
    // Becomes true once an album choice is stored or auto-selection has run, so the camera
    // preselection never overwrites a stored choice.
    var initialized by rememberSaveable(account) { mutableStateOf(prefs.contains("albums")) }
    var enabled by rememberSaveable(account) { mutableStateOf(CameraBackup.enabled(context)) }
    // Records that the switch was turned on without read access; refreshAccess turns enabled on
    // once access arrives, and the flag is lost on recreation.
    var asked by remember { mutableStateOf(false) }
    var wifi by rememberSaveable(account) { mutableStateOf(prefs.getBoolean("wifi", true)) }
    var charging by rememberSaveable(account) { mutableStateOf(prefs.getBoolean("charging", false)) }
    var existing by rememberSaveable(account) { mutableStateOf(prefs.getBoolean("existing", true)) }
    var message by remember { mutableStateOf("") }
    // Counter bumped after each save or manual backup; it keys persisted and dirty so both
    // recompute against the newly stored values.
    var saved by remember { mutableIntStateOf(0) }
    // Re-reads the media permission state; a pending enable request is completed once access is granted.
    fun refreshAccess() {
        read = CameraBackup.canRead(context); limited = CameraBackup.hasLimitedAccess(context); if (read && asked) { enabled = true; asked = false }
        if (read && CameraBackup.enabled(context)) CameraBackup.restore(context)
        // Bumped even when read is unchanged, so albums reload on every resume.
        refresh++
    }
    // The grant result itself is ignored; refreshAccess reads the actual permission state instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshAccess() }
    // The notification permission result is ignored, and saving proceeds either way.
    val notice = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Limited access can only be widened from the app's system settings page.
    fun requestAccess() {
        if (limited) context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        else permission.launch(CameraBackup.permissions())
    }
    // Requires the composition's context to be a LifecycleOwner; any other context throws
    // ClassCastException.
    val life = (context as LifecycleOwner).lifecycle
    // Checking on ON_RESUME catches changes made in the system settings page, which returns no
    // result; the observer is removed on dispose or when the lifecycle changes.
    DisposableEffect(life) { val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) refreshAccess() }; life.addObserver(o); onDispose { life.removeObserver(o) } }
    LaunchedEffect(read, refresh) {
        // Album queries run off the main thread; the effect restarts whenever read or refresh
        // changes.
        albums = offMain { CameraBackup.albums(context) }
        // The first load with access preselects albums whose key contains "DCIM/Camera" or whose
        // name is "Camera", ignoring case; for example, "DCIM/Camera" is chosen but
        // "Pictures/Screenshots" is not.
        if (read && !initialized) { chosen = albums.filter { it.key.contains("DCIM/Camera", true) || it.name.equals("Camera", true) }.map { it.key }.toSet(); initialized = true }
    }
    // The stored enabled flag, re-read only when saved changes.
    val persisted = remember(saved) { CameraBackup.enabled(context) }
    // True when the edited settings differ from what is stored.
    val dirty = remember(saved, enabled, wifi, charging, existing, chosen) { enabled != persisted || (enabled && (chosen != prefs.getStringSet("albums", null) || wifi != prefs.getBoolean("wifi", true) || charging != prefs.getBoolean("charging", false) || existing != prefs.getBoolean("existing", true))) }
    // Null unless backup is stored as enabled, still switched on, readable, and has at least one
    // album chosen; a successful run bumps saved so persisted and dirty refresh.
    val backupNow: (suspend () -> Unit)? = if (!persisted || !enabled || !read || chosen.isEmpty()) null else {
        suspend { offMain { CameraBackup.backup(context, account, wifi, charging, existing, chosen, includeDirty = dirty) }; saved++ }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(fc("photo_backup"), style = FcType.title)
        BackupStatus(account, hasUnsavedChanges = dirty, onBackupNow = backupNow)
        Text(fc("backup_sub"), style = FcType.body, color = p.textSecondary)
        // Button label: readable gives "settings", limited gives "choose_full_access", and
        // anything else gives "allow".
        Panel { Text(fc(if (!read) "backup_access_missing" else if (limited) "backup_access_limited" else "backup_access_full"), style = FcType.body, color = p.textSecondary); if (limited) Text(fc("backup_limited_note"), style = FcType.meta, color = p.muted); OutlinedButton({ requestAccess() }) { Text(fc(if (read) "settings" else if (limited) "choose_full_access" else "allow")) } }
        Panel {
            // Turning the switch on without access requests access instead of flipping it; turning
            // it off disables backup at once, without waiting for save.
            Toggle(fc("backup_enable"), enabled, { if (it && !read) { asked = true; requestAccess() } else { enabled = it; if (!it) CameraBackup.disable(context) } })
            // The dependent switches are greyed out while backup is off.
            Toggle(fc("backup_wifi_only"), wifi, { wifi = it }, enabled)
            Toggle(fc("backup_charging_only"), charging, { charging = it }, enabled)
            Toggle(fc("backup_existing"), existing, { existing = it }, enabled)
            Text(fc(if (enabled) "backup_on" else "backup_off"), style = FcType.item)
            Text(fc("backup_policy"), style = FcType.meta, color = p.muted)
        }
        // Tapping the row and ticking the checkbox both toggle the album key in chosen; each row
        // gets a test tag built from its key.
        if (read) { Text(fc("backup_albums"), style = FcType.title); TextButton({ refresh++ }) { Text(fc("refresh_albums")) }; if (albums.isEmpty()) Text(fc("no_albums"), color = p.muted); albums.forEach { album -> Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).testTag("backup-album:${album.key}").clickable { chosen = if (album.key in chosen) chosen - album.key else chosen + album.key }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Checkbox(album.key in chosen, { chosen = if (it) chosen + album.key else chosen - album.key }); Column(Modifier.weight(1f)) { Text(album.name, style = FcType.item); Text(album.key, style = FcType.meta, color = p.muted) }; Text(album.count.toString(), style = FcType.meta, color = p.muted) } } }
        onSaved?.let { Text(fc("backup_onboarding_note"), style = FcType.meta, color = p.muted) }
        if (enabled && !read) Text(fc("backup_select_access"), color = p.textSecondary)
        if (enabled && read && chosen.isEmpty()) Text(fc("backup_select_album"), color = p.textSecondary)
        Text(fc("backup_limit"), style = FcType.meta, color = p.muted)
        if (message.isNotBlank()) Text(message, color = p.accentOn)
        // Turning backup off can always be saved, while turning it on needs read access and at
        // least one album.
        val canSave = !enabled || (read && chosen.isNotEmpty())
        Button({
            // On API 33 and above, starting backup also asks for notification permission;
            // otherwise the settings are written to prefs and backup is disabled.
            if (enabled && read) { CameraBackup.start(context, account, wifi, charging, existing, chosen); if (Build.VERSION.SDK_INT >= 33) notice.launch(Manifest.permission.POST_NOTIFICATIONS) }
            else prefs.edit().putStringSet("albums", chosen).putBoolean("wifi", wifi).putBoolean("charging", charging).putBoolean("existing", existing).apply().also { CameraBackup.disable(context) }
            // saved re-keys persisted and dirty, and onSaved then lets the wizard advance.
            saved++; message = fc(context, "backup_saved"); onSaved?.invoke()
        }, Modifier.fillMaxWidth().height(52.dp).testTag("backup-save"), enabled = canSave) {
            Text(fc(if (onSaved == null) "save" else if (enabled) "backup_start" else "backup_off_continue"))
        }
    }
}
/**
 * Only the Switch reacts to taps, and enabled greys out the switch without changing the label.
 */
@Composable
fun Toggle(label: String, checked: Boolean, change: (Boolean) -> Unit, enabled: Boolean = true) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) { Text(label, Modifier.weight(1f), style = FcType.body, color = p.text); Switch(checked, change, enabled = enabled) } }
