/*
 * Shows one acquisition option as a row: a radio button tied to a shared token state, the title, a
 * meta line and, when present, a seeders line. Selecting writes the element's token into that
 * state, and each row compares its own token against it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

/**
 * One audio-acquisition option — radio + the option's metadata (indexer /
 * format / language / size) joined into a compact meta line, plus the seeders.
 */
@Composable
internal fun ColumnScope.FamAudioAcquireOptionRow(element: JsonElement, token: MutableState<String>) {
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Shows selected whenever the shared value equals this element's token, so rows with equal
        // tokens appear selected together.
        RadioButton(selected = token.value == element.str("token"), onClick = { token.value = element.str("token") })
        Column(Modifier.weight(1f)) {
            Text(element.str("title"), style = FcType.item)
            // Blank parts are dropped before joining; size is divided by 1048576, so 73400320
            // gives "70 MB", and a size of zero or less adds nothing.
            val meta = listOf(
                element.str("indexer"), element.str("format"),
                element.str("language"),
                if (element.num("size") > 0) {
                    "%.0f MB".format(element.num("size") / 1048576)
                } else ""
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(meta, style = FcType.meta)
            if (element.str("seeders").isNotBlank()) {
                Text("${fc("download_seeders")} ${element.str("seeders")}", style = FcType.meta)
            }
        }
    }
}
