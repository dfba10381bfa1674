/*
 * Draws one row of a lazy file list with Jetpack Compose. CloudFileRow holds the shared inputs:
 * the entry list, the set of selected names, the selection-mode flag, the view-model, the view
 * callback, the files state and the holder for the action-sheet entry. invoke reads items[index]
 * and builds the row's click, checkbox and menu handlers from those same MutableState holders.
 * Each row reads selectedState.value while composing, so any write to that set recomposes the rows
 * that read it.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry

class CloudFileRow(
    private val items: List<FileEntry>,
    private val selectedState: MutableState<Set<String>>,
    private val selectionModeState: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val view: (FileView) -> Unit,
    private val files: FilesState,
    private val context: Context,
    private val sheetState: MutableState<FileEntry?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be in 0 until items.size, or the list lookup throws.
        val e = items[index]
        // Selection is keyed by entry name, so two entries with the same name share one checked
        // state.
        val selected = selectedState.value.contains(e.name)
        val rowBase = Modifier
            .fillMaxWidth()
            .testTag("files:item:" + e.name)
            .raisedSurface(RoundedCornerShape(16.dp), selected)
        // Keying remember on the state holder and the entry keeps one handler object per entry
        // across recompositions and rebuilds it only when either key changes.
        val toggleAction: () -> Unit = remember(selectedState, e) {
            ToggleEntrySelection(e, selectedState)
        }
        // Every captured argument is a key, so the handler is rebuilt whenever the view-model,
        // callback, files state or entry changes.
        val openAction: () -> Unit = remember(selectionModeState, selectedState, e, vm, view, files) {
            SelectOrOpenClick(
                e,
                vm,
                view,
                files,
                selectionModeState,
                selectedState)
        }
        // Long press toggles the selection, a tap opens the entry.
        val rowModifier = rowBase.combinedClickable(onLongClick = toggleAction, onClick = openAction)
        val rowDp = 12.dp
        val localStore = LocalFamStyle.current
        // Horizontal padding stays 12dp, while a "compact" spacing style halves the vertical
        // padding from 12dp to 6dp.
        val rowPadding = rowModifier.padding(
            horizontal = rowDp,
            vertical = if (localStore.spacing == "compact") 6.dp else rowDp)
        Row(
            modifier = rowPadding,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Checkboxes show while in selection mode or as long as anything is selected.
            if (selectionModeState.value || selectedState.value.isNotEmpty()) {
                val checked = selectedState.value.contains(e.name)
                // Checkbox passes the new checked value to CheckEntry, unlike the long press,
                // which takes no argument.
                val checkAction: (Boolean) -> Unit = remember(selectedState, e) {
                    CheckEntry(e, selectedState)
                }
                Checkbox(
                    checked,
                    checkAction,
                    Modifier.size(32.dp))
            }
            val thumbSpace = files.space
            // The thumbnail receives files.space and the path built by full from the files state
            // and the entry.
            val thumbPath = full(files, e)
            val thumbSize = Modifier.size(56.dp)
            // This handler gets no selection state, so a thumbnail tap goes to OpenOrViewClick,
            // never to the selection-aware SelectOrOpenClick used by the row.
            val openFromThumb: () -> Unit = remember(e, vm, view, files) {
                OpenOrViewClick(e, vm, view, files)
            }
            CloudFileThumbnail(
                vm,
                e,
                thumbSpace,
                thumbPath,
                thumbSize.clickable(onClick = openFromThumb))
            // weight(1.0f) gives the label column the width left between the thumbnail and the
            // menu button, which is what lets long names end in an ellipsis.
            val labelModifier = Modifier
                .weight(1.0f)
                .padding(start = 14.dp)
            Column(
                modifier = labelModifier,
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(
                    text = e.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FcType.item)
                // Folders show the fixed fc("folder") label, and other entries show
                // vm.describe(e).
                val s = if (e.isDir) fc("folder") else vm.describe(e)
                Text(
                    text = s,
                    color = P.muted,
                    maxLines = 1,
                    style = FcType.meta)
            }
            val openSheet: () -> Unit = remember(e) { OpenSheetAction(e, sheetState) }
            // The description goes on the IconButton and the Icon gets null, so accessibility
            // services announce the button once.
            val actionsSemantics: SemanticsPropertyReceiver.() -> Unit = remember(context, e) {
                {
                    contentDescription = faText(context, null, "actions")
                }
            }
            IconButton(
                onClick = openSheet,
                modifier = Modifier.semantics(properties = actionsSemantics)
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
        }
    }
}
