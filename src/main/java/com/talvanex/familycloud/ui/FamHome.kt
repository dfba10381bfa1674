/*
 * Draws the family home screen and keeps its own state for an overlay page, the Add sheet and an
 * open storage widget. The same state holders go to FamHub and FamAddSheet, so those can open
 * pages, sheets and widgets by writing to them. While the page string is "backup" or starts with
 * "media:", only that page is drawn and the function returns early, leaving out the sheet and the
 * hub. The storage workspace is composed before that check, so it still draws under an overlay
 * page. HomeOverlay puts a back button above an overlay page's content.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.core.Me
import java.util.Calendar
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import kotlinx.serialization.json.JsonElement

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamHome(
    vm: AppViewModel,
    me: Me,
    tab: Int,
    navigate: (Destination) -> Unit,
    detail: (String, JsonElement) -> Unit,
    // The settings page's preview of the layout: everything draws, nothing opens.
    preview: Boolean = false,
    darkMode: Boolean = false,
    onAdmin: (String) -> Unit = { navigate(Destination.ADMIN) },
    onOpen: (String) -> Unit = {},
    onLock: () -> Unit = {},
    onNotice: (String) -> Unit = {},
    openPlayer: () -> Unit = {},
    onStyleChange: ((FamStyle) -> Unit)? = null,
) {
    val f = LocalFamStyle.current
    val ctx = LocalContext.current
    // Open overlay page: "backup", "media:<section>", or "" for none.
    // rememberSaveable → survives rotation.
    val page = rememberSaveable { mutableStateOf("") }
    // Delegates to the holder that FamAddSheet and FamHub also receive, so a page they set here
    // opens the matching overlay below.
    var backupKind by page
    // "Add" bottom sheet open/closed. rememberSaveable → survives rotation.
    val sheet = rememberSaveable { mutableStateOf(false) }
    var add by sheet
    // The open storage widget, or null.
    val widgetState = rememberSaveable { mutableStateOf<String?>(null) }
    // The hub gets this holder as widget; a non-null value makes the workspace below draw for that
    // category.
    var widget by widgetState
    // Bumped when the storage workspace reports a change.
    val pickerBustState = remember { mutableIntStateOf(0) }
    // Uses plain remember, not rememberSaveable, so unlike the states above it goes back to 0
    // after rotation; the hub gets the holder itself.
    var pickerBust by pickerBustState

    // Android back closes an open overlay page instead of leaving the screen.
    BackHandler(backupKind.isNotEmpty()) {
        // The handler is enabled only while a page is open, so with no page open back reaches the
        // system as usual.
        backupKind = ""
    }

    // Picking files hands their URIs to the upload queue and opens Files.
    val uploadPicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris ->
            if (uris.isNotEmpty()) {
                // Runs only for a non-empty pick, so cancelling the picker enqueues nothing and
                // stays on home; navigation to Files comes after the queue has the URIs.
                vm.enqueueUploads(uris, "home", "")
                navigate(Destination.FILES)
            }
        }
    // Shared by the sheet and the hub so both gate destinations on the same admin flag and access.
    val canOpen: (Destination) -> Boolean = { to -> allowed(to, me.isAdmin, me.access) }
    // Passed to the sheet and the hub as their photos flag.
    val webAccess = me.access.grants("photos")

    // Storage workspace for the open widget; drawn under the rest of the screen.
    widget?.let { cat ->
        StorageWorkspace(vm, cat, { widget = null }, { pickerBust++ })
    }

    // Returning here stops the Add sheet and the hub from being composed while this page is open.
    if (backupKind == "backup") {
        HomeOverlay({ backupKind = "" }) {
            FamBackupPreferences(me.id)
        }
        return
    }
    // "media:<section>" opens that downloads section; unknown sections fall back to videos.
    if (backupKind.startsWith("media:")) {
        // For example, "media:VIDEOS" yields VIDEOS, while "media:other" makes valueOf throw and
        // getOrDefault returns VIDEOS.
        val sec = runCatching { MediaDownloadSection.valueOf(backupKind.removePrefix("media:")) }
            .getOrDefault(MediaDownloadSection.VIDEOS)
        FamAddMedia(
            vm, me.isAdmin, onOpen, sec,
            { backupKind = "" }, fc("home"),
        )
        return
    }

    // ── "Add" bottom sheet ─────────────────────────────────────────
    if (add) {
        // Dismissing only clears add; FamAddSheet gets both the sheet and page holders, so it can
        // close itself or switch to an overlay page.
        ModalBottomSheet(
            onDismissRequest = { add = false },
            modifier = Modifier.testTag("add:sheet"),
            containerColor = P.panel,
        ) {
            FamAddSheet(
                me = me,
                photos = webAccess,
                canOpen = canOpen,
                sheet = sheet,
                page = page,
                upload = uploadPicker,
                onAdmin = onAdmin,
                context = ctx,
                vm = vm,
            )
        }
    }

    // The hub draws inside HubBackdrop and gets every state holder and the upload launcher, so its
    // actions flow back through the states above.
    HubBackdrop {
        FamHub(
            vm = vm,
            me = me,
            style = f,
            tab = tab,
            preview = preview,
            photos = webAccess,
            canOpen = canOpen,
            navigate = navigate,
            detail = detail,
            onAdmin = onAdmin,
            onNotice = onNotice,
            openPlayer = openPlayer,
            onStyleChange = onStyleChange,
            sheet = sheet,
            page = page,
            widget = widgetState,
            pickerBust = pickerBustState,
            upload = uploadPicker,
            context = ctx,
        )
    }
}

/**
 * Fills the screen with a top-aligned column whose back button calls onBack, which FamHome uses to
 * clear the page string; the content follows the button.
 */
@Composable
private fun HomeOverlay(onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.testTag("home:overlay-back")
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        content()
    }
}
