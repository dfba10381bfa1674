/*
 * Lists the device's images and videos from MediaStore, newest first, and helps fingerprint a
 * photo or load a video's preview frame into Compose state. loadFrame fetches a 256×256 thumbnail
 * through offMain and then writes it into the state it was given.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.files.PhotoFingerprint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun loadPhonePhotos(context: Context): List<PhonePhoto> {
    val sources = listOf(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI to false,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI to true,
    )
    // Equal modified times fall back to the URI string, descending, so the order stays
    // deterministic.
    return sources
        .flatMap { (collection, video) ->
            // A collection the app is not allowed to read contributes nothing.
            try {
                readPhonePhotos(context, collection, video)
            } catch (e: SecurityException) {
                emptyList()
            }
        }
        .sortedWith(compareByDescending<PhonePhoto> { it.modified }.thenByDescending { it.uri.toString() })
}

private suspend fun hashPhoto(context: Context, photo: PhonePhoto): PhotoFingerprint = phoneFingerprint(context, photo)

private suspend fun loadFrame(photo: PhonePhoto, context: Context, frame: MutableState<Bitmap?>) {
    // Only videos get a frame, and loadThumbnail needs API 29; otherwise the state is left
    // untouched.
    if (!photo.video || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val thumbnail = offMain {
        // Any failure becomes null, which then clears the frame.
        runCatching { context.contentResolver.loadThumbnail(photo.uri, Size(256, 256), null) }.getOrNull()
    }
    frame.setFrame(thumbnail)
}

/** Carries the picked bitmap back into a composition's own state. */
private fun MutableState<Bitmap?>.setFrame(bitmap: Bitmap?) {
    value = bitmap
}
