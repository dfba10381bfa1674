/*
 * Works as a Compose semantics block that labels an element for accessibility with the text fc
 * returns for "file_open_actions", then a colon, a space and the entry's name.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.talvanex.familycloud.core.FileEntry

internal class ContentDescriptionSetter(private val context: Context, private val entry: FileEntry) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        val description = "${fc(context, "file_open_actions")}: ${entry.name}"
        receiver.contentDescription = description
    }
}
