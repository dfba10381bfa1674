/*
 * Lists the device's images and videos from MediaStore, shows them in a thumbnail grid with a
 * full-screen viewer, and marks the items the server already holds. readPhonePhotos builds the
 * PhonePhoto list. phoneFingerprint hashes a file only if its MediaStore metadata is the same
 * before and after the read. matchingPhonePhotos sends hash and size pairs in batches to
 * /api/photos/matches. In the PhonePhotos composable, one effect loads the list whenever
 * permission or a reload counter changes. A second effect fingerprints the visible items, or the
 * opened one, updates backedUp chunk by chunk, and then asks the server again every 30 seconds.
 */
package com.talvanex.familycloud.ui

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import coil3.compose.AsyncImage
import com.talvanex.familycloud.data.CameraBackup
import com.talvanex.familycloud.data.CameraBackupDb
import com.talvanex.familycloud.files.PhotoFingerprint
import com.talvanex.familycloud.files.fingerprintPhoto
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

/**
 * Rows are read by index: 0 id, 1 name, 2 size, 3 modified, 4 generation. Generation is appended
 * only on API 30+, so the first four indices stay the same on every version.
 */
private val mediaColumns = arrayOf(
    MediaStore.MediaColumns._ID,
    MediaStore.MediaColumns.DISPLAY_NAME,
    MediaStore.MediaColumns.SIZE,
    MediaStore.MediaColumns.DATE_MODIFIED,
) + if (Build.VERSION.SDK_INT >= 30) arrayOf(MediaStore.MediaColumns.GENERATION_MODIFIED) else emptyArray()

/**
 * Queries the whole collection with no selection or sort order, so the result follows the
 * provider's order. A null cursor gives an empty list, and every row gets the same video flag.
 */
internal fun readPhonePhotos(
    context: Context,
    collection: Uri,
    video: Boolean,
): List<PhonePhoto> {
    return context.contentResolver.query(
        collection,
        mediaColumns,
        null,
        null,
        null,
    )?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                val photoSize = cursor.getLong(2)
                // Rows with zero or negative size are dropped, because phoneFingerprint compares
                // the hashed size against this value.
                if (photoSize <= 0) continue
                // Below API 30 the generation is stored as 0, which the match effect treats as not
                // cacheable.
                add(
                    PhonePhoto(
                        uri = ContentUris.withAppendedId(collection, cursor.getLong(0)),
                        name = cursor.getString(1).orEmpty(),
                        size = photoSize,
                        modified = cursor.getLong(3),
                        generation = if (Build.VERSION.SDK_INT >= 30) cursor.getLong(4) else 0L,
                        video = video,
                    ),
                )
            }
        }
    } ?: emptyList()
}

/**
 * Checks metadata, hashes the stream, then checks metadata again, so a file edited during the read
 * is rejected rather than mislabelled. For example, if the modified time changes mid-hash, the
 * second check fails. Every failure path throws IOException: changed metadata, a null stream, or a
 * size mismatch.
 */
internal suspend fun phoneFingerprint(context: Context, photo: PhonePhoto): PhotoFingerprint {
    val resolver = context.contentResolver
    if (!phoneFingerprintUnchanged(resolver, photo)) throw IOException()
    val fingerprint = resolver.openInputStream(photo.uri)?.use { fingerprintPhoto(it) }
        ?: throw IOException()
    // The hashed size must equal the listed size, which rejects a partial or shortened read even
    // when the metadata did not move.
    if (fingerprint.size != photo.size || !phoneFingerprintUnchanged(resolver, photo)) {
        throw IOException()
    }
    return fingerprint
}

/**
 * Re-queries the single item and returns true only if a row exists and its size and modified time
 * match. On API 30+ the generation must match as well. A null cursor or an empty result maps to
 * false through the == true comparison.
 */
private fun phoneFingerprintUnchanged(contentResolver: ContentResolver, photo: PhonePhoto): Boolean {
    return contentResolver.query(photo.uri, mediaColumns, null, null, null)?.use { cursor ->
        cursor.moveToFirst() && cursor.getLong(2) == photo.size &&
                cursor.getLong(3) == photo.modified &&
                (Build.VERSION.SDK_INT < 30 || cursor.getLong(4) == photo.generation)
    } == true
}

/**
 * Back, whether from the system or the toolbar, first leaves the full-screen viewer and calls
 * close only when no item is open.
 */
@Composable
fun PhonePhotos(
    vm: AppViewModel,
    backupId: Long,
    notice: (String) -> Unit,
    close: () -> Unit,
) {
    val context = LocalContext.current
    // Permission is re-checked on the permission result and on each resume. Both also bump reload,
    // so the list is re-read even if the permission itself did not change.
    var allowed by remember { mutableStateOf(canUsePhonePhotos(context)) }
    var reload by remember { mutableIntStateOf(0) }
    // Holds the opened item's URI string and survives configuration changes. The same state object
    // is handed to OpenPhotoAction for grid clicks.
    val opened = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedName by opened
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        allowed = canUsePhonePhotos(context)
        reload++
    }
    // Requires the composition's context to be a LifecycleOwner; the cast throws otherwise.
    val lifecycle = (context as LifecycleOwner).lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                allowed = canUsePhonePhotos(context)
                reload++
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    BackHandler {
        if (selectedName != null) selectedName = null else close()
    }
    var photos by remember { mutableStateOf(emptyList<PhonePhoto>()) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on backupId, so switching backups clears every badge; the fingerprint cache below is
    // keyed the same way.
    var backedUp by remember(backupId) { mutableStateOf(emptySet<PhonePhoto>()) }
    // Restarting this effect cancels the previous load. Cancellation is rethrown so a superseded
    // load is not shown as a failure. On error the old list is kept but the retry button takes its
    // place.
    LaunchedEffect(allowed, reload) {
        if (!allowed) {
            photos = emptyList()
            return@LaunchedEffect
        }
        loading = true
        failed = false
        try {
            // Images come first, then videos, so grid indices put all images before any video.
            photos = offMain {
                readPhonePhotos(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false) +
                    readPhonePhotos(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
        } finally {
        loading = false
        }
    }
    val gridState = rememberLazyGridState()
    // Maps the grid's visible indices back to list items. getOrNull skips indices that no longer
    // exist after the list shrinks.
    val visiblePhotos by remember(gridState, photos) {
        derivedStateOf {
            gridState.layoutInfo.visibleItemsInfo.mapNotNull { photos.getOrNull(it.index) }
        }
    }
    // Only the verified field of these stats is used, as a key that re-runs matching.
    val stats by remember(backupId) { CameraBackupDb.get(context).originals().stats(backupId) }.collectAsState(null)
    val changeRevision by vm.photoRevision.collectAsState()
    // Holds up to 192 fingerprints, keyed by the PhonePhoto value.
    val fingerprints = remember(backupId) { LruCache<PhonePhoto, PhotoFingerprint>(192) }
    // With the viewer open, only the opened item is matched; otherwise only the items currently on
    // screen.
    val matchTargets =
        if (selectedName == null) visiblePhotos else photos.filter { it.uri.toString() == selectedName }
    // Any change of targets, verified count, photo revision or reload restarts matching. The 250
    // ms delay means rapid scrolling cancels a run before any file is read.
    LaunchedEffect(matchTargets, stats?.verified, changeRevision, reload) {
        if (matchTargets.isEmpty()) return@LaunchedEffect
        delay(250)
        val found = mutableMapOf<PhonePhoto, PhotoFingerprint>()
        // Sorting by URI gives a stable order regardless of scroll position. Chunks of six let
        // badges appear before the whole screen has been hashed.
        matchTargets.sortedBy { it.uri.toString() }.chunked(6).forEach { chunk ->
            chunk.forEach { photo ->
                try {
                    found[photo] = fingerprints.get(photo)
                        ?: offMain { phoneFingerprint(context, photo) }.also {
                            // Only entries with a nonzero generation are cached. On API below 30,
                            // where the generation is always 0, every run hashes again.
                            if (photo.generation != 0L) fingerprints.put(photo, it)
                        }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Do not label media from an unstable or partial local read.
                    backedUp = backedUp - photo
                }
            }
            // Drops the chunk's items and adds back only those the server matched, so an item
            // whose read failed stays unlabelled.
            backedUp = (backedUp - chunk.toSet()) + matchingPhonePhotos(vm, found.filterKeys { it in chunk })
        }
        // After the first pass, the server is asked again every 30 seconds with the same
        // fingerprints and no new hashing, until the effect is cancelled.
        while (isActive) {
            delay(30_000)
            backedUp = (backedUp - matchTargets.toSet()) + matchingPhonePhotos(vm, found)
        }
    }
    // If the opened URI is no longer listed, photo is null and the grid shows while selectedName
    // stays set. matchTargets is then empty, and nothing is matched until back clears it.
    val photo = photos.firstOrNull { it.uri.toString() == selectedName }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                { if (selectedName != null) selectedName = null else close() },
                Modifier.testTag("phone-photos:back"),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, fc("back"), tint = P.text)
            }
            Text(photo?.name ?: fc("files_on_device"), Modifier.weight(1f), maxLines = 1, style = FcType.title)
            if (photo != null && photo in backedUp) BackupBadge()
        }
        when {
            // The order of these branches matters: permission comes first, then the viewer,
            // failure, a spinner, the empty message, and last the grid.
            !allowed -> Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(fc("phone_photos_access"))
                Button({ permission.launch(CameraBackup.permissions()) }) { Text(fc("allow_phone_photos")) }
            }
            photo != null -> AsyncImage(
                photo.uri,
                photo.name,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            failed -> TextButton({ reload++ }) { Text(fc("try_again")) }
            // The spinner shows only when nothing is listed yet, so a reload keeps the existing
            // grid visible.
            loading && photos.isEmpty() -> CircularProgressIndicator(Modifier.padding(16.dp))
            photos.isEmpty() -> Text(fc("phone_photos_empty"), Modifier.padding(16.dp))
            else -> LazyVerticalGrid(
                GridCells.Adaptive(110.dp),
                Modifier.testTag("phone-photos:grid"),
                gridState,
                contentPadding = PaddingValues(
                    start = 4.dp,
                    top = 0.dp,
                    end = 4.dp,
                    bottom = LocalBottomChromeInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Keying by URI keeps each tile's state across reloads. remember(item) drops the
                // thumbnail when the PhonePhoto value changes.
                items(photos, key = { it.uri.toString() }) { item ->
                    var thumbnail by remember(item) { mutableStateOf<Bitmap?>(null) }
                    LaunchedEffect(item) {
                        thumbnail = try {
                            offMain {
                                // loadThumbnail exists only from API 29. On older versions the
                                // tile stays blank but can still be opened and badged.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    context.contentResolver.loadThumbnail(item.uri, Size(256, 256), null)
                                } else {
                                    null
                                }
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            null
                        }
                    }
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clickable(onClick = OpenPhotoAction(item, this, opened, context, notice)),
                    ) {
                        thumbnail?.let {
                            Image(it.asImageBitmap(), item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                        if (item in backedUp) BackupBadge()
                    }
                }
            }
        }
    }
}

private fun canUsePhonePhotos(context: Context): Boolean {
    // Either full read access or limited access counts as allowed.
    return CameraBackup.canRead(context) || CameraBackup.hasLimitedAccess(context)
}

/**
 * Deduplicates fingerprints and sends them in batches of 128; for example, 300 distinct
 * fingerprints go as 128, 128 and 44. A failed batch is skipped. Empty candidates send no request
 * and return an empty set.
 */
private suspend fun matchingPhonePhotos(
    vm: AppViewModel,
    candidates: Map<PhonePhoto, PhotoFingerprint>,
): Set<PhonePhoto> {
    val matches = mutableSetOf<PhotoFingerprint>()
    candidates.values.distinct().chunked(128).forEach { chunk ->
        val response = try {
            offMain {
                vm.service.requestJson(
                    "POST",
                    "/api/photos/matches",
                    jb(
                        "fingerprints" to JsonArray(
                            chunk.map { jb("hash" to it.hash, "size" to it.size) },
                        ),
                    ),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed request leaves this batch unlabelled.
            return@forEach
        }
        try {
            // Matches are added while iterating, so rows parsed before a malformed one still
            // count.
            response.rows().forEach { row ->
                matches += PhotoFingerprint(row.str("hash"), row.num("size").toLong())
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A malformed response cannot prove local media is backed up.
        }
    }
    // Every photo whose hash and size came back is returned, so two identical files are both
    // labelled.
    return candidates.filterValues { it in matches }.keys
}

/**
 * The small label drawn both on grid tiles and in the viewer's title row.
 */
@Composable
internal fun BackupBadge() {
    Surface(
        Modifier.testTag("phone-photos:backed-up"),
        RoundedCornerShape(8.dp),
        P.panel,
    ) {
        Text(
            fc("backed_up"),
            Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = P.tealOn,
            style = FcType.caption.copy(fontWeight = FontWeight.Bold),
        )
    }
}
