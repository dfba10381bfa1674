/*
 * Draws one result row in the add-media list: an optional poster, the title, a subtitle and year
 * line, a shortened overview, any request error, and an add button. Each field is read from the
 * item's JSON through str. A click is handed to MediaAddClick, which gets the same selected,
 * result, busy and error states this class holds. The button is disabled while requestBusy is
 * true.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class FamAddMediaItemContent(private val items: List<JsonElement>, private val section: MediaDownloadSection, private val selectedJson: MutableState<String?>, private val admin: Boolean, private val kind: String, private val scope: CoroutineScope, private val vm: AppViewModel, private val resultJson: MutableState<String?>, private val context: Context, private val requestError: MutableState<String?>, private val requestBusy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        Panel {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Only poster paths that start with /api/ are loaded, through mediaUrl on the view
                // model's service. Any other value shows no image.
                if (str(item, "poster").startsWith("/api/")) {
                    AsyncImage(model = mediaUrl(vm.service, str(item, "poster")), contentDescription = str(item, "title"), modifier = Modifier.width(76.dp).height(114.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(str(item, "title"), style = FcType.item)
                    // Blank parts are dropped before joining, so subtitle "" and year "1999" give
                    // just "1999" with no separator.
                    Text(listOf(str(item, "subtitle"), str(item, "year")).filter(String::isNotBlank).joinToString(" · "), style = FcType.meta)
                    if (str(item, "overview").isNotBlank()) Text(str(item, "overview"), style = FcType.body, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
            // requestError is one state for the whole list, so a set message shows under every
            // row.
            requestError.value?.let { Text(it, color = P.danger) }
            Button(
                onClick = remember(section, selectedJson, item, admin, kind, scope, vm, resultJson, context) { MediaAddClick(section, item, admin, scope, selectedJson, kind, requestBusy, requestError, context, vm, resultJson) }
                ,
                enabled = !requestBusy.value,
                modifier = Modifier.testTag("add:choose:${str(item, "providerId")}"),
            ) { AddMediaButtonLabel(admin)(this) }
        }
    }
}
