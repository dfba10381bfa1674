/*
 * Click handler: a directory entry goes to vm.open; any other entry becomes a FileView of the
 * entry, files.space and full(files, entry), handed to view.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

internal class OpenOrViewAction(
    private val entry: FileEntry,
    private val vm: AppViewModel,
    private val view: Function1<FileView, Unit>,
    private val files: FilesState
) : Function0<Unit> {
    override fun invoke() {
        if (entry.isDir) vm.open(entry)
        else view.invoke(FileView(entry, files.space, full(files, entry)))
    }
}
