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
