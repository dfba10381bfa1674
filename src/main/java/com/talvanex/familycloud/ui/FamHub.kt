package com.talvanex.familycloud.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement

/**
 * The Home dashboard under FamHome's overlays: FamHomeBackdrop's sections on the hub backdrop.
 * The add sheet, the open page and the storage widget are FamHome's state, so a section that opens
 * one of them writes it there.
 */
@Composable
fun BoxScope.FamHub(
    vm: AppViewModel,
    me: Me,
    style: FamStyle,
    tab: Int,
    preview: Boolean,
    photos: Boolean,
    canOpen: (Destination) -> Boolean,
    navigate: (Destination) -> Unit,
    detail: (String, JsonElement) -> Unit,
    onAdmin: (String) -> Unit,
    onNotice: (String) -> Unit,
    openPlayer: () -> Unit,
    onStyleChange: ((FamStyle) -> Unit)?,
    sheet: MutableState<Boolean>,
    page: MutableState<String>,
    widget: MutableState<String?>,
    pickerBust: MutableIntState,
    upload: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    context: Context,
) {
    val hub = FamHomeBackdrop(
        me, style, vm, preview, onAdmin, photos, canOpen, sheet, page, upload, context, detail,
        openPlayer, onNotice, navigate, onStyleChange, tab, widget, pickerBust,
    )
    with(hub) { invoke() }
}

/** The "+" sheet: the same entries as the add row, run through the same [act]. */
@Composable
fun FamAddSheet(
    me: Me,
    photos: Boolean,
    canOpen: (Destination) -> Boolean,
    sheet: MutableState<Boolean>,
    page: MutableState<String>,
    upload: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    onAdmin: (String) -> Unit,
    context: Context,
    vm: AppViewModel,
) = AddSheet(me, photos, canOpen) { v -> act(false, upload, onAdmin, context, vm, sheet, page, v) }

/**
 * Runs one home action for the add row, the add sheet and the tips. The sheet closes first, so it
 * never stays open over the page or picker it starts; in the settings preview nothing runs.
 */
internal fun act(
    preview: Boolean,
    upload: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    admin: (String) -> Unit,
    context: Context,
    vm: AppViewModel,
    sheet: MutableState<Boolean>,
    overlay: MutableState<String>,
    s: String,
) {
    if (preview) return
    sheet.value = false
    when (s) {
        "backup" -> overlay.value = "backup"
        "invite" -> admin("people")
        "upload" -> upload.launch(arrayOf("*/*"))
        "computer" -> context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, vm.service.baseUrl),
                fc(context, "home_tip_computer_action")
            )
        )
        "books" -> overlay.value = "media:BOOKS"
        "music" -> overlay.value = "media:MUSIC"
        "video" -> overlay.value = "media:VIDEOS"
    }
}

/**
 * Home as AppStage shows it while FamHome's overlay pages (the storage workspace, the backup
 * preferences and the add-media pages) are not yet in the build: the same dashboard, "+" sheet and
 * quick upload, with the pages that open elsewhere reached through [navigate].
 */
@Composable
fun HomeStage(vm: AppViewModel, me: Me, pending: Int, navigate: (Destination) -> Unit, onNotice: (String) -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val sheet = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
    val page = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    val widget = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val bust = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Picking files hands their URIs to the upload queue and opens Files, as FamHome does.
    val upload = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) { vm.enqueueUploads(uris, "home", ""); navigate(Destination.FILES) } }
    val canOpen: (Destination) -> Boolean = { to -> allowed(to, me.isAdmin, me.access) }
    // A page FamHome would open over the hub goes to its destination here.
    androidx.compose.runtime.LaunchedEffect(page.value) {
        when {
            page.value == "backup" -> navigate(Destination.PHOTOS)
            page.value.startsWith("media:") -> navigate(Destination.ADD_MEDIA)
        }
        page.value = ""
    }
    if (sheet.value) {
        androidx.compose.material3.ModalBottomSheet(
            onDismissRequest = { sheet.value = false },
            modifier = androidx.compose.ui.Modifier.testTag("add:sheet"),
            containerColor = P.panel,
        ) { FamAddSheet(me, me.access.grants("photos"), canOpen, sheet, page, upload, { navigate(Destination.ADMIN) }, ctx, vm) }
    }
    HubBackdrop {
        FamHub(
            vm, me, LocalFamStyle.current, pending, false, me.access.grants("photos"), canOpen, navigate, { _, _ -> navigate(Destination.VIDEOS) },
            { navigate(Destination.ADMIN) }, onNotice, {}, LocalSaveFamStyle.current, sheet, page, widget, bust, upload, ctx,
        )
    }
}
