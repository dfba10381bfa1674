/*
 * Builds a column of tappable menu rows from a fixed list that pairs a sheet key with a label key.
 * Tapping a row hands its sheet key to the open callback. Each row's test tag comes from
 * LEGACY_TAGS when that map has the key, and otherwise from the key itself.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Older test tags some sheets' rows keep; no sheet of this build has one, so each row is "hub:more:<key>". */
internal val LEGACY_TAGS: Map<String, String> = emptyMap()

/** Rows that open the hub's other sheets by key. */
internal class MoreMenuContent(private val open: (String) -> Unit) {
    // List order is the on-screen row order. The first element of each pair goes to open and to
    // the tag, and the second is passed to fc for the label.
    private val entries = listOf(
        "downloads" to "hub_more_add",
        "requests" to "requests",
        "media_management" to "hub_more_library",
        "sources" to "sources",
        "video_access" to "video_access",
        "storage" to "storage",
        "storage_requests" to "hub_more_space_requests",
        "summary" to "hub_more_details",
    )

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each pair gives one row of at least 52.dp height. For example, "storage_requests" opens
        // that sheet and is tagged "hub:more:storage_requests".
        entries.forEach { (sheet, labelKey) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clickable(role = Role.Button) { open(sheet) }
                    .padding(horizontal = 16.dp)
                    .testTag(LEGACY_TAGS[sheet] ?: "hub:more:$sheet"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label all spare width, which pushes the chevron to the
                // row's end.
                Text(fc(labelKey), style = FcType.item, color = P.text, modifier = Modifier.weight(1f))
                // The chevron only marks the row visually; the click target is the whole Row,
                // marked as Role.Button.
                Text("›", style = FcType.title, color = HubColor.info)
            }
        }
    }
}
