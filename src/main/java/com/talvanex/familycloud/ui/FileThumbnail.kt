/*
 * Draws rounded file thumbnails: a folder icon for directories, otherwise an extension label that
 * stays until an image loads over it. DeviceFileThumbnail and CloudFileThumbnail each choose what
 * to load and pass it to FileThumbnail with an identity string. The identity together with the
 * entry version keys the remembered load state and the image request. For cloud entries, a failed
 * server thumbnail triggers the onError callback, which switches the data to the full download
 * URL.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.talvanex.familycloud.core.CloudFileType
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.CloudFiles
import com.talvanex.familycloud.files.DeviceStorage

@Composable
fun FileThumbnail(
    entry: FileEntry,
    data: Any?,
    identity: String,
    modifier: Modifier = Modifier,
    onError: () -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on identity and version, so a different file or a new version starts unloaded and
    // shows the label again until its image succeeds.
    var loaded by remember(identity, entry.version) { mutableStateOf(false) }
    // The cache key falls back to mtime when version is null, for example identity "device:/a.jpg"
    // with mtime 1700 gives "file:device:/a.jpg:1700".
    val request = remember(identity, data, entry.version) {
        ImageRequest.Builder(context)
            .data(data)
            .size(320, 320)
            .memoryCacheKey("file:$identity:${entry.version ?: entry.mtime}")
            .build()
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(P.accentOn.copy(.08f))
            .testTag("file:thumbnail:$identity")
            .semantics {
                // The state description reports ready only after Coil signals success.
                stateDescription = context.fc(
                    if (loaded) {
                        "storage_thumbnail_ready"
                    } else {
                        "storage_preview_unavailable"
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        if (entry.isDir) {
            Icon(FcIcons.files, contentDescription = null, tint = P.accentOn)
        } else if (!loaded) {
            // Shows the text after the last dot, uppercased and cut to four characters, so
            // "clip.mpeg4" gives "MPEG" and a name without a dot gives an empty label.
            Text(
                entry.name.substringAfterLast('.', "").uppercase().take(4),
                color = P.accentOn,
                style = FcType.meta,
            )
        }
        // The image is laid over the box, so the label shows through until a successful load hides
        // it.
        if (!entry.isDir && data != null) {
            AsyncImage(
                model = request,
                contentDescription = entry.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onSuccess = { loaded = true },
                onError = {
                    loaded = false
                    onError()
                },
            )
        }
    }
}

@Composable
fun DeviceFileThumbnail(entry: FileEntry, path: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Only non-directory image types get a file, and a path that fails to resolve yields null so
    // no image is requested.
    val file = remember(entry.version, path) {
        if (entry.isDir || !CloudFileType.mime(entry.name).startsWith("image/")) {
            null
        } else {
            runCatching { DeviceStorage.file(context, path) }.getOrNull()
        }
    }
    FileThumbnail(
        entry = entry,
        data = file,
        identity = "device:$path",
        modifier = modifier,
    )
}

@Composable
fun CloudFileThumbnail(
    vm: AppViewModel,
    entry: FileEntry,
    space: String,
    path: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Set once the server thumbnail fails, so the full image is tried instead.
    var fullFallback by remember(space, path, entry.version, entry.thumb) {
        mutableStateOf(false)
    }
    // Order of choice: directories get nothing, then the server thumbnail, then the full download
    // for image types; other entries get no image.
    val data = if (entry.isDir) {
        null
    } else if (entry.thumb != null && !fullFallback) {
        entry.thumb?.let(vm::thumbUrl)
    } else if (CloudFileType.mime(entry.name).startsWith("image/")) {
        mediaUrl(
            vm.service,
            "/api/files/download?space=${space.enc()}&path=${path.enc()}",
        )
    } else {
        null
    }
    // The account prefix keeps the same space and path under different accounts from sharing cache
    // keys.
    FileThumbnail(
        entry = entry,
        data = data,
        identity = "${CloudFiles.account(context)}:$space:$path",
        modifier = modifier,
        onError = { fullFallback = true },
    )
}
