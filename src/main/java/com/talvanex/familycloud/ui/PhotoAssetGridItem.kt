/*
 * Draws one square tile of a photo grid from the JSON item at the given index: a cropped
 * thumbnail, long-press and click handlers, and a top-end checkbox while a selection is active.
 * The click and long-press handlers are remembered objects built from the selection set, the
 * toggle and view callbacks, and the item, so they are rebuilt only when those inputs change.
 * Hidden mode loads the same thumbnail URL as normal mode but turns off memory and disk caching.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import kotlinx.serialization.json.JsonElement

internal class PhotoAssetGridItem(
    val items: List<JsonElement>,
    val toggle: ((JsonElement) -> Unit)?,
    val selected: Set<String>,
    val view: ((JsonElement) -> Unit)?,
    val vm: AppViewModel,
    val hidden: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            // The index must lie within items, or this lookup throws.
            val item = items[index]
            // aspectRatio(1f) keeps each tile square, so the grid's cell width also sets its
            // height.
            Box(
                Modifier.aspectRatio(1f).background(p.panel2)
                    .combinedClickable(
                        onLongClick = remember(toggle, item) { PhotoToggleAction(toggle, item) },
                        onClick = remember(selected, toggle, view, item) {
                            PhotoSelectAction(selected, toggle, view, item)
                        },
                    )
                    .testTag("photo:${str(item, "id")}"),
            ) {
                // A thumbnail the server is still making shows the bare tile until the poll finds it ready.
                if (str(item, "thumb") != "pending") AsyncImage(
                    // Hidden photos bypass both image caches.
                    model = if (hidden) ImageRequest.Builder(LocalContext.current)
                        .data(mediaUrl(vm.service, photoMediaPath(item, "thumb")))
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .build()
                    else mediaUrl(vm.service, photoMediaPath(item, "thumb")),
                    contentDescription = str(item, "name"),
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                )
                // The checkbox shows only when something is already selected and toggling is
                // possible, so a null toggle hides it even when there is a selection.
                if (selected.isNotEmpty() && toggle != null) {
                    Checkbox(
                        checked = str(item, "id") in selected,
                        onCheckedChange = remember(toggle, item) { PhotoCheckAction(toggle, item) },
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
    }
}
