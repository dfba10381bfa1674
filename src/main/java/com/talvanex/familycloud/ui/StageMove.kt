/*
 * Move menu action that stages only this entry, wrapped in a one-element list, through
 * stageEntries with the final flag true, whereas StageCopy passes false.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry
import kotlin.collections.listOf

internal class StageMove(
    private val entry: FileEntry,
    private val vm: AppViewModel,
    private val path: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val menu: MutableState<FileEntry?>
) : () -> Unit {
    public override fun invoke() {
        stageEntries(vm, path, selected, menu, listOf<FileEntry>(entry), true)
    }
}
