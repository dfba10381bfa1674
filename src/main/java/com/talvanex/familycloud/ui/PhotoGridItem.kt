/*
 * Renders one square gallery cell for the JSON entry at index, reading its id, thumb, kind and
 * name fields through str. Selection mode has no flag of its own. It is on whenever selected is
 * non-empty, and then a tap toggles the id instead of opening the photo through view, and a
 * checkbox is added. Overlays stack inside the box in this order: thumbnail, video marker,
 * spinner, checkbox.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyGridItemScope.PhotoGridItem(
    items: List<JsonElement>,
    index: Int,
    family: MutableState<String>,
    selected: MutableState<List<String>>,
    view: (String) -> Unit,
    vm: AppViewModel,
) {
    // The entry is read once per composition, and the click handlers re-read its id when they
    // fire.
    val j = items[index]
    // The test tag joins photo: with the entry id, so tests can find a cell by its id.
    Box(
        Modifier
            .testTag("photo:" + str(j, "id"))
            .aspectRatio(1f)
            .background(p.panel2)
            .combinedClickable(
                // Long press toggles this photo in the selection
                onLongClick = {
                    val id = str(j, "id")
                    selected.value =
                        if (selected.value.contains(id)) selected.value - id else selected.value + id
                },
                // While selecting, a tap toggles; otherwise it opens the photo
                onClick = {
                    val id = str(j, "id")
                    if (selected.value.isNotEmpty()) {
                        // Toggle example: with selected [a], tapping b gives [a, b]. Tapping a and
                        // then b empties the list, which ends selection mode, so the next tap
                        // opens a photo.
                        selected.value =
                            if (selected.value.contains(id)) selected.value - id else selected.value + id
                    } else {
                        view(id)
                    }
                },
            ),
    ) {
        if (str(j, "thumb") == "ready") {
            // The thumbnail is drawn only when thumb is ready, and its URL joins vm.service with
            // the thumb path and the id passed through enc.
            AsyncImage(
                model = mediaUrl(vm.service, "/api/gallery/thumb/" + enc(str(j, "id")) + "?v=2"),
                contentDescription = str(j, "name"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (str(j, "kind") == "video") {
            Text(
                "\u25b6",
                modifier = Modifier.align(Alignment.BottomEnd).padding(9.dp),
                color = Color.White,
            )
        }
        if (str(j, "thumb") == "pending") {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp).align(Alignment.Center),
                strokeWidth = 2.dp,
            )
        }
        if (selected.value.isNotEmpty()) {
            // onCheckedChange is null, so the checkbox only shows state, and toggling happens
            // through the box's click handlers.
            Checkbox(
                checked = selected.value.contains(str(j, "id")),
                onCheckedChange = null,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            )
        }
    }
}
