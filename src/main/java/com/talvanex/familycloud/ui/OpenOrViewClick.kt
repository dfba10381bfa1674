/*
 * Click handler for a file row: directories are opened through the view model, while files are
 * passed to the view callback.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

class OpenOrViewClick(private val entry: FileEntry, private val vm: AppViewModel, private val view: (FileView) -> Unit, private val files: FilesState) : Function0<kotlin.Unit> {
	override fun invoke( ) {
        if (entry.isDir) {
            vm.open(entry)
        } else {
            view(FileView(entry, files.space, full(files, entry)))
        }
    }
}
