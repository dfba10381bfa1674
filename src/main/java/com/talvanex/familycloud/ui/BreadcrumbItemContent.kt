/*
 * Draws breadcrumb labels in one row inside a lazy list item, one Text per element of chain, each
 * labelled by its "label" field. The caller owns path and selected as MutableState, and a click
 * writes to both, so whatever reads them recomposes. Crumb index i is tied to a path prefix of
 * length i.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement

// Breadcrumb trail of the storage map: tapping an earlier crumb trims the
// path back to it and clears the selection; the last crumb is not clickable.
@Composable
private fun LazyItemScope.BreadcrumbItemContent(
    chain: List<JsonElement>,
    path: MutableState<List<String>>,
    selected: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index drives the separator, the last-crumb check, the path trim and the test tag. An
        // empty chain leaves the row empty.
        chain.forEachIndexed { i, c ->
            val last = i == chain.lastIndex
            // The minimum height of 44 dp gives a larger tap area. wrapContentHeight centres the
            // single-line, ellipsized text inside it.
            Text(
                (if (i > 0) "› " else "") + c.str("label"),
                style = FcType.item,
                color = if (last) p.text else HubColor.info,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .wrapContentHeight()
                    .clickable(
                        enabled = !last,
                        role = Role.Button,
                    ) {
                        // take(i) keeps the first i entries. With path [a, b, c], crumb 0 gives []
                        // and crumb 2 gives [a, b]. An i past the path's size leaves the path
                        // unchanged.
                        path.value = path.value.take(i)
                        // Clearing the selection keeps no selection carried over to the shortened
                        // path.
                        selected.value = null
                    }
                    .padding(horizontal = 6.dp)
                    .testTag("map:crumb:$i"),
            )
        }
    }
}
