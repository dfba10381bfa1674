package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talvanex.familycloud.core.FileEntry

// Items of the per-entry dropdown menu: stage as copy, stage as move, rename.
private class EntryMenuContent(
    private val vm: AppViewModel,
    private val path: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val entry: FileEntry,
    private val pasteBusy: State<Boolean>,
    private val menu: MutableState<FileEntry?>,
    private val edit: MutableState<FileEntry?>,
    private val name: MutableState<String>
) : Function3<ColumnScope, Composer, Int, Unit> {
    public override operator fun invoke(dropdownMenu: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C191@10819L31,190@10700L151,193@10998L30,192@10884L145,194@11142L186,194@11062L267:DeviceFiles.kt#sewvt4")
        // When the composer may skip, the existing content is left as it is and nothing below
        // runs.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1219253222, changed, -1, "com.talvanex.familycloud.ui.DeviceFiles.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DeviceFiles.kt:190)")
            }
            // Each item is disabled while a paste is running, so no new staging or rename starts
            // mid-paste.
            val copyEnabled: Boolean = isPasteBusy(pasteBusy).not()
            val copyText: (Composer, Int) -> Unit = `ComposableSingletons$DeviceFilesKt`.INSTANCE.`getLambda$_609723830$app_release`()
            // The three remember groups share one key and are matched by their position within
            // this call.
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):DeviceFiles.kt#9igjgp")
            // "or" keeps every changed() call, as the composer expects
            val copyChanged: Boolean = composer.changedInstance(vm) or composer.changed(path) or
                composer.changed(selected) or composer.changedInstance(entry)
            // The click object is kept across recompositions and rebuilt only when a checked input
            // changes.
            var copyClick: Any? = composer.rememberedValue()
            // Empty means nothing has been remembered yet in this slot, as on first composition.
            if (copyChanged || copyClick == Composer.Companion.Empty) {
                copyClick = StageCopy(entry, vm, path, selected, menu)
                composer.updateRememberedValue(copyClick)
            }
            val copyAction: () -> Unit = copyClick as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(copyText, copyAction, null, null, null, copyEnabled, null, null, null, composer, 6, 476)

            val moveEnabled: Boolean = isPasteBusy(pasteBusy).not()
            val moveText: (Composer, Int) -> Unit = `ComposableSingletons$DeviceFilesKt`.INSTANCE.`getLambda$531980851$app_release`()
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):DeviceFiles.kt#9igjgp")
            // Same inputs as the copy action, so both actions are rebuilt together.
            val moveChanged: Boolean = composer.changedInstance(vm) or composer.changed(path) or
                composer.changed(selected) or composer.changedInstance(entry)
            var moveClick: Any? = composer.rememberedValue()
            if (moveChanged || moveClick == Composer.Companion.Empty) {
                moveClick = StageMove(entry, vm, path, selected, menu)
                composer.updateRememberedValue(moveClick)
            }
            val moveAction: () -> Unit = moveClick as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(moveText, moveAction, null, null, null, moveEnabled, null, null, null, composer, 6, 476)

            val renameEnabled: Boolean = isPasteBusy(pasteBusy).not()
            val renameText: (Composer, Int) -> Unit = `ComposableSingletons$DeviceFilesKt`.INSTANCE.`getLambda$1240007122$app_release`()
            composer.startReplaceGroup(-1224400529)
            sourceInformation(composer, "CC(remember):DeviceFiles.kt#9igjgp")
            // Only the entry is checked, so the action is rebuilt when the menu is shown for a
            // different entry.
            val renameChanged: Boolean = composer.changedInstance(entry)
            var renameClick: Any? = composer.rememberedValue()
            if (renameChanged || renameClick == Composer.Companion.Empty) {
                renameClick = RenameEntry(entry, menu, edit, name)
                composer.updateRememberedValue(renameClick)
            }
            val renameAction: () -> Unit = renameClick as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(renameText, renameAction, null, null, null, renameEnabled, null, null, null, composer, 6, 476)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
