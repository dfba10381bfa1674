/*
 * Draws one album cell of a lazy grid from a list of JSON album objects, picked by index. The card
 * reads the album's id, cover, name and count fields. It shows a square cover thumbnail fetched
 * from the photo service. When tapped, it passes the whole album element to the open callback.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement

/** Album grid cell: cover thumbnail, name, and asset count. */
class PhotoAlbumItem(
    private val items: List<JsonElement>,
    private val open: (JsonElement) -> Unit,
    private val context: Context,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
            // i must be a valid index into items, or the list access throws.
            val item = items[i]
            // Keyed on open and item, so the click lambda is reused across recompositions and
            // rebuilt only when either changes.
            val openAlbum = remember(open, item) { { open(item) } }
            // The test tag embeds the album id, so tests can target one album's card.
            Column(
                Modifier
                    .raisedSurface(RoundedCornerShape(22.dp))
                    .clickable(onClick = openAlbum)
                    .testTag("photos:album:${str(item, "id")}")
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(p.panel2)
                ) {
                    // With a blank cover the square stays an empty placeholder in the panel
                    // colour.
                    if (str(item, "cover").isNotBlank()) {
                        // The cover id goes through enc before being put into the thumbnail path.
                        AsyncImage(
                            model = mediaUrl(vm.service, "/api/photos/assets/${enc(str(item, "cover"))}/thumbnail"),
                            contentDescription = str(item, "name"),
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                Text(str(item, "name"), style = FcType.item, maxLines = 2)
                // The count is converted with toInt before being formatted into the localized
                // count string.
                Text(context.getString(R.string.fa_photos_album_count, num(item, "count").toInt()), style = FcType.meta, color = p.textSecondary)
            }
    }
}
