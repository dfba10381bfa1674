package com.talvanex.familycloud.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState

/** A video is handed to an external player through a view intent;
 *  a photo is opened on this screen by recording its URI. */
internal class OpenPhotoAction(
    private val photo: PhonePhoto,
    private val scope: LazyGridItemScope,
    private val opened: MutableState<String?>,
    private val context: Context,
    /** Shows a message to the user. */
    private val notice: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!photo.video) {
            // A photo never leaves this screen; recording its URI string opens it.
            opened.value = photo.uri.toString()
            return
        }
        // startActivity throws when no app can play the video; the user then gets a notice instead
        // of a crash. The read grant lets the player open the URI.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(photo.uri, "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }.onFailure {
            notice(context.fc("file_no_app"))
        }
    }
}
