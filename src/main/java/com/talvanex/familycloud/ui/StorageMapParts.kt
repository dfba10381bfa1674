package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** A tappable tile: the whole area takes the touch, and the tag names it for tests. */
fun Modifier.fcTile(tag: String, onClick: () -> Unit) = clickable(role = Role.Button, onClick = onClick).testTag(tag)

/** A reload over a value already shown: a thin bar while it runs, the message when it failed. */
@Composable fun Remote.remoteStatusItem() {
    // With no value yet, the retry item shows the spinner and the error instead.
    if (value == JsonNull) return
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    else error?.let { Text(it, color = P.danger, style = FcType.meta) }
}

/** The busy or failed first load, as the map's own item. */
context(scope: LazyItemScope)
@Composable fun Remote.retryItem(revision: MutableIntState) = with(StorageMapBusyItem(this, revision)) { scope.Content() }

/** An empty page: a title, what to expect, in a frosted pane tagged for tests. */
@Composable fun Empty(title: String, hint: String, tag: String) {
    Frost(Modifier.fillMaxWidth().testTag(tag)) {
        Text(fc(title), color = P.text, style = FcType.title)
        Text(fc(hint), color = P.textSecondary, style = FcType.body)
    }
}

/**
 * One child of the open level under the treemap: its colour, name, size and share of the level.
 * The open level's own stand (inPath) and the selected one are outlined; a tap selects.
 */
@Composable fun TreeStand(
    node: JsonElement,
    color: Color,
    share: Double,
    inPath: Boolean,
    selected: Boolean,
    size: (Long) -> String,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected || inPath) P.hairline else Color.Transparent)
            .fcTile("map:stand:${str(node, "id")}", onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
            Text(str(node, "label"), Modifier.weight(1f), color = P.text, style = FcType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(size(num(node, "bytes").toLong()), color = P.textSecondary, style = FcType.meta.copy(fontFamily = PlexMono))
        // The bar is the stand's share of the open level: 300 of 1200 fills a quarter.
        LinearProgressIndicator({ share.toFloat() }, Modifier.fillMaxWidth().height(4.dp), color, P.hairline)
    }
}
