/*
 * Draws the server hub's header row: a kicker with how long ago the data was checked, the hub
 * title and a check-again pill. The JSON data is only read, and the revision state is the one
 * value this row writes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement

internal class FamServerHubHeader(
    private val data: JsonElement,
    private val revision: MutableIntState,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the space the pill leaves, which keeps the pill at
            // the row's end.
            Column(
                Modifier.weight(1f).padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // checkedAt is read from the data as a number and passed to ago for the relative
                // time text.
                Kicker("Cloudbox · ${ago(num(data, "checkedAt"))}")
                Text(fc("hub_title"), style = FcType.display, color = p.text)
            }
            // Bumping the revision makes the hub check the server again.
            GlassPill(
                fc("hub_check_again"),
                Modifier.testTag("hub:refresh"),
                false,
                onClick = { revision.intValue++ },
            )
        }
    }
}
