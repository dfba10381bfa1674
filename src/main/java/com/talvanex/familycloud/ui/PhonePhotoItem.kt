/*
 * Draws one square tile of a phone photo grid. The grid calls the class with an index, and the
 * tile loads a thumbnail in the background into per-photo state. It then shows that bitmap, the
 * photo's uri or a video icon. A tap writes the photo into shared opened state, and a badge marks
 * photos found in the shared backed-up list.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import android.os.Build
import android.util.Size
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhonePhotoItem(
    private val items: List<PhonePhoto>,
    private val context: Context,
    private val openedDelegate: MutableState<PhonePhoto?>,
    private val notice: (Any?) -> Unit,
    private val backedUpDelegate: MutableState<List<PhonePhoto>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's index must lie inside items, or this throws.
        val item = items[index]
        // Thumbnail loaded in the background; reset whenever the photo changes.
        val resolved = remember(item) { mutableStateOf<Bitmap?>(null) }
        // The block is remembered so LaunchedEffect gets a stable block. Keying on item restarts
        // the load, with fresh null state, when the tile shows another photo.
        val effect = remember(item, resolved, context) {
            PhonePhotoEffect(item, context, resolved)
        }
        LaunchedEffect(item, effect)
        // The tag uses the name, so two photos with one name share a tag.
        val container = Modifier.aspectRatio(1.0f).background(P.panel2)
            .testTag("phone-photos:" + item.name)
        val action = remember(item, openedDelegate, scope, context, notice) {
            PhonePhotoClick(item, scope, openedDelegate, context, notice)
        }
        Box(
            modifier = container.clickable(onClick = action),
            contentAlignment = Alignment.Center
        ) {
            // Below API 29 no thumbnail is loaded, so a video there always shows the icon, while a
            // photo falls back to Coil loading its uri.
            if (item.video && resolved.value == null) {
                Icon(
                    suiteIcon(Destination.VIDEOS),
                    contentDescription = item.name
                )
            } else {
                AsyncImage(
                    model = resolved.value ?: item.uri,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Each tile scans the list using PhonePhoto equality, and the badge updates when the
            // shared list state is replaced.
            if (backedUpDelegate.value.contains(item)) {
                Box(modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)) {
                    BackupBadge()
                }
            }
        }
    }
}

/** Loads the tile's thumbnail from the phone into [resolved] (API 29 and up); a failure leaves the tile as it was. */
internal fun PhonePhotoEffect(item: PhonePhoto, context: Context, resolved: MutableState<Bitmap?>): suspend CoroutineScope.() -> Unit = {
    resolved.value = try {
        // The 256 by 256 size is only a request, and ContentScale.Crop fills the square tile
        // whatever shape comes back.
        offMain { if (Build.VERSION.SDK_INT >= 29) context.contentResolver.loadThumbnail(item.uri, Size(256, 256), null) else null }
    } catch (e: CancellationException) {
        // Rethrowing lets the coroutine stop when the item changes or the tile leaves composition,
        // instead of writing null.
        throw e
    } catch (_: Exception) {
        // Any other error leaves null, so the tile shows the uri or the icon.
        null
    }
}

/** A tap opens the photo full size. */
internal fun PhonePhotoClick(item: PhonePhoto, scope: LazyGridItemScope, opened: MutableState<PhonePhoto?>, context: Context, notice: (Any?) -> Unit): () -> Unit =
    { opened.value = item }
