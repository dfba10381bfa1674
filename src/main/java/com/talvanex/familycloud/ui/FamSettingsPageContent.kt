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
import kotlinx.serialization.json.JsonElement

/**
 * The class keeps no state of its own. Shared values arrive as Compose state holders: this code
 * writes homePreview, reads hiddenUnlocked and passes invalid down to the colour and surface
 * panels.
 */
private class FamSettingsPageContent(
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
}
