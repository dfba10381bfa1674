/*
 * Acts as a semantics lambda that sets an accessibility content description made of fc's result
 * for "file_open_actions", a colon and the entry's name.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.talvanex.familycloud.core.FileEntry

class ContentDescriptionSetter(private val context: Context, private val entry: FileEntry) : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
	override fun invoke( receiver: SemanticsPropertyReceiver ) {
        receiver.contentDescription = context.fc("file_open_actions") + ": " + entry.name
    }
}
