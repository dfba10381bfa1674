/*
 * Renders an activity list as one lazy-list item inside a single Frost panel. An empty list yields
 * one note; otherwise each of the first five JSON events becomes a row with a fixed-width time
 * column and a text column. The event list is fixed at construction, and each row's values are
 * read from its event through num, str and flag, keyed by "at", "text", "ok" and "result".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement

/** Shows the five most recent activity events, or a note when there are none. */
internal class ActivitySection(private val activity: List<JsonElement>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Frost(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)) {
            // The code does not make this branch and the loop below exclusive, but an empty list
            // gives take(5) nothing to draw, so only one of the two ever shows.
            if (activity.isEmpty()) {
                Text(fc("hub_activity_empty"), color = P.textSecondary,
                    style = FcType.body, modifier = Modifier.padding(vertical = 8.dp))
            }
            // take(5) keeps the list's own order and caps the output, so a list of eight events
            // draws its first five and drops the last three.
            activity.take(5).forEach { event ->
                Row(
                    modifier = Modifier.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The fixed 84.dp width keeps the text column lined up across rows, whatever
                    // the length of each time label.
                    Text(
                        ago(num(event, "at")),
                        color = P.muted,
                        style = FcType.meta.copy(fontFamily = plexMono),
                        modifier = Modifier.width(84.dp),
                    )
                    // weight(1f) gives this column the width left after the time label and the
                    // 12.dp gap.
                    Column(Modifier.weight(1f)) {
                        // An event whose "ok" flag reads false is drawn in HubColor.problem rather
                        // than P.text.
                        Text(str(event, "text"), color = if (flag(event, "ok")) P.text else HubColor.problem, style = FcType.body)
                        // A second line is added only when "result" has non-blank text, so a
                        // whitespace-only result draws nothing.
                        if (str(event, "result").isNotBlank()) {
                            Text(str(event, "result"), color = P.textSecondary, style = FcType.meta)
                        }
                    }
                }
            }
        }
    }
}
