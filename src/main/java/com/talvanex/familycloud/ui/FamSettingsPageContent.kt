/*
 * Renders the body of one settings screen, chosen by a page key and, for the appearance pages, a
 * tab key. Every dependency is captured when the class is constructed. invoke walks a chain of key
 * checks: some keys show a dedicated screen and return early, and the rest share one scrolling
 * column of panels. Style edits leave through change, and navigation always happens by calling
 * openPage with another page key. The account page also owns a profile-editing dialog whose open
 * and saving flags live in remembered state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.data.PlayerHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * The class keeps no state of its own. Shared values arrive as Compose state holders: this code
 * writes homePreview, reads hiddenUnlocked and passes invalid down to the colour and surface
 * panels.
 */
internal class FamSettingsPageContent(
  private val page: String,
  private val openPage: (String) -> Unit,
  private val vm: AppViewModel,
  private val me: Me,
  private val style: FamStyle,
  private val change: (FamStyle) -> Unit,
  private val save: () -> Unit,
  private val homePreview: androidx.compose.runtime.MutableState<Boolean>,
  private val notice: (String) -> Unit,
  private val context: Context,
  private val canViewPhotos: Boolean,
  private val viewPhoto: (JsonElement) -> Unit,
  private val onPhotoCollection: (List<JsonElement>) -> Unit,
  private val hiddenUnlocked: State<Boolean>,
  private val tab: String,
  private val invalid: androidx.compose.runtime.MutableState<Set<String>>
  ) {
  /**
   * A page key that matches none of the branches still produces the empty scrolling column,
   * because every check below falls through to it.
   */
  @Composable
  operator fun invoke() {
    if (page == "storage") { FamStorage(vm, notice); return }
    if (page == "home_layout") { HomeLayoutSettings(vm, me, style, change, save) { homePreview.value = true }; return }
    // The privacy page shows only the hidden-photos entry, and shows nothing at all when
    // canViewPhotos is false.
    if (page == "privacy") { if (canViewPhotos) Column(Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){ OutlinedButton(onClick = { openPage("privacy_hidden") }, modifier = Modifier.testTag("settings:hidden-photos"), content = hiddenPhotosLabel) }; return }
    if (page == "about") { FamAppUpdates(vm); return }
    if (page == "admin") { FamAdmin(vm, notice); return }
    if (page == "overview") { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(fc("settings_select_category"), color = P.muted, style = FcType.body) }; return }
    // Two checks guard this page: without photo permission it is blank, and the library appears
    // only after hiddenUnlocked becomes true, with the unlock screen shown until then.
    if (page == "privacy_hidden") { if (canViewPhotos) { if (hiddenUnlocked.value) HiddenPhotoLibrary(vm, viewPhoto, notice, onPhotoCollection) else HiddenPhotoUnlock(vm) }; return }
    if (page == "devices") { FamBackupPreferences(me.id); return }
    if (page == "appearance") { AppearanceCategoryList(openPage); return }
    // After a successful password change, the callback goes back to the account page and posts a
    // localized notice through the Context-taking fc.
    if (page == "account_password") { PasswordScreen(vm) { openPage("account"); notice(fc(context, "password_updated")) }; return }
    // Every page not handled above shares this scrollable column with 22dp padding and 22dp
    // spacing.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
    if (page == "account") {
    Panel { accountPanelContent() }
    // These flags and this scope are remembered only while the account branch is composed, so
    // leaving the page resets the dialog.
    val editingProfile = remember { mutableStateOf(false) }
    val profileSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Button(onClick = { openPage("account_password") }, content = passwordButtonLabel)
    OutlinedButton(onClick = { editingProfile.value = true }, content = openDialogLabel)
    OutlinedButton(onClick = { openPage("storage") }, content = storageButtonLabel)
    // A tap outside the dialog is ignored while profileSaving is true, so the dialog cannot close
    // in the middle of a save. The confirm and dismiss buttons each receive both flags.
    if (editingProfile.value) AlertDialog(
      onDismissRequest = { if (!profileSaving.value) editingProfile.value = false },
      confirmButton = { dialogConfirmButton(scope, vm, notice, context, profileSaving, editingProfile) },
      dismissButton = { dialogDismissButton(profileSaving, editingProfile) },
      title = dialogTitle,
      text = dialogText,
    )
    Panel { accountPanelBody(me, vm) }
    // Playback is stopped before vm.signOut runs.
    Button(onClick = { PlayerHub.stop(); vm.signOut() }, content = signOutLabel)
    } else if (page == "layout") {
    Panel { layoutNav(openPage) }
    Panel { layoutStyleSection(style, change) }
    Panel { layoutPreview(style, me, change) }
    Panel { layoutFooterPanel() }
    } else if (page == "files_photos") {
    Panel { filesPhotosSection(style, change) }
    Panel { filesPhotosOptions(style, change) }
    } else if (page == "behavior") {
    Panel { behaviorSection(style, change) }
    } else if (page == "appearance_text_shape" || page == "appearance_surfaces" || page == "appearance_colors") {
    // The three appearance page keys share one branch, and only tab decides which panels appear.
    // Any tab other than colors or surfaces falls back to the general appearance section.
    if (tab == "colors") { Panel { colorsSection(style, change) }; Panel { colorsFonts(style, change, invalid) }; Panel { colorsAccents(style, change, invalid) } }
    else if (tab == "surfaces") { Panel { surfacesSection(style, change, invalid) } }
    else { Panel { appearanceSection(style, change) } }
    }
    }
  }

  // The panels of the pages above; each is one of the settings panels of its own file, or a
  // label, so the pages read as a list of panels.
  private val hiddenPhotosLabel: @Composable RowScope.() -> Unit = { Text(fc("photos_hidden")) }
  private val passwordButtonLabel: @Composable RowScope.() -> Unit = { Text(fc("account_password_change")) }
  private val openDialogLabel: @Composable RowScope.() -> Unit = { Text(fc("account_sessions")) }
  private val storageButtonLabel: @Composable RowScope.() -> Unit = { Text(fc("storage")) }
  private val signOutLabel: @Composable RowScope.() -> Unit = { Text(fc("sign_out")) }
  // The account dialog signs this account out of every other device.
  private val dialogTitle: @Composable () -> Unit = { Text(fc("account_sessions")) }
  private val dialogText: @Composable () -> Unit = { Text(fc("account_sessions_help")) }
  @Composable private fun dialogConfirmButton(scope: CoroutineScope, vm: AppViewModel, notice: (String) -> Unit, context: Context, saving: MutableState<Boolean>, open: MutableState<Boolean>) =
    RevokeSessionsButton(scope, vm, notice, context, saving, open) { Text(fc("confirm")) }
  @Composable private fun dialogDismissButton(saving: MutableState<Boolean>, open: MutableState<Boolean>) =
    DismissRevokeButton(saving, open) { Text(fc("cancel")) }
  // One phone holds one account: switching means signing out first.
  @Composable private fun ColumnScope.accountPanelContent() { Text(fc("account_switch"), style = FcType.title); Text(fc("account_switch_help"), color = P.textSecondary, style = FcType.body) }
  @Composable private fun ColumnScope.accountPanelBody(me: Me, vm: AppViewModel) = AccountPanelContent(me, vm)
  @Composable private fun ColumnScope.layoutNav(openPage: (String) -> Unit) = HomeButtonPanel(openPage)(this)
  @Composable private fun ColumnScope.layoutStyleSection(style: FamStyle, change: (FamStyle) -> Unit) = NavigationChoicesPanel(style, change)
  @Composable private fun ColumnScope.layoutPreview(style: FamStyle, me: Me, change: (FamStyle) -> Unit) = PinsPanel(style, me, change)
  @Composable private fun ColumnScope.layoutFooterPanel() = Text(fc("nav_pins_note"), color = P.textSecondary, style = FcType.meta)
  @Composable private fun ColumnScope.filesPhotosSection(style: FamStyle, change: (FamStyle) -> Unit) = with(FileLayoutPanel(style, change)) { Content() }
  // Photos: the timeline's density (the same steps as pinching the grid) and how a title opens.
  @Composable private fun ColumnScope.filesPhotosOptions(style: FamStyle, change: (FamStyle) -> Unit) {
    Text(fc("photos"), style = FcType.title)
    Choices(style.photoLayout, photoLayouts) { change(style.copy(photoLayout = it)) }
    Text(fc("details"), style = FcType.item)
    Choices(style.detailStyle, listOf("page", "sheet")) { change(style.copy(detailStyle = it)) }
  }
  // The destination the app opens on after sign-in.
  @Composable private fun ColumnScope.behaviorSection(style: FamStyle, change: (FamStyle) -> Unit) {
    Text(fc("start_page"), style = FcType.title)
    Choices(style.start, listOf("home", "files", "photos", "videos", "music")) { change(style.copy(start = it)) }
  }
  @Composable private fun ColumnScope.colorsSection(style: FamStyle, change: (FamStyle) -> Unit) {
    Text(fc("theme"), style = FcType.title)
    Choices(style.mode, listOf("dark", "light", "system")) { change(style.copy(mode = it)) }
  }
  @Composable private fun ColumnScope.colorsFonts(style: FamStyle, change: (FamStyle) -> Unit, invalid: MutableState<Set<String>>) = with(FamPaletteSection(style, change, invalid)) { Content() }
  @Composable private fun ColumnScope.colorsAccents(style: FamStyle, change: (FamStyle) -> Unit, invalid: MutableState<Set<String>>) = with(FamCustomColorSection(style, change, invalid)) { Content() }
  @Composable private fun ColumnScope.surfacesSection(style: FamStyle, change: (FamStyle) -> Unit, invalid: MutableState<Set<String>>) = StyleAppearancePanel(style, change, invalid)(this)
  @Composable private fun ColumnScope.appearanceSection(style: FamStyle, change: (FamStyle) -> Unit) = StyleTextPanel(style, change)(this)
}
