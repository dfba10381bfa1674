/*
 * Shows a Home section of recent catalog titles. It fetches the media catalog through remote,
 * mixes movies and series into a short list, and draws a header with a see-all button above a
 * horizontal row of posters. A retry counter is part of the fetch key, so the error view can ask
 * for a fresh load. The whole section disappears when a successful load yields no titles.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun HomeNew(model: AppViewModel, me: Me, busy: Boolean, onPlay: (String, JsonElement) -> Unit, onSeeAll: () -> Unit) {
    // Only the retry callback below increments this. Because it is part of the key passed to
    // remote, each increment produces a new key alongside the user id.
    var retry by remember { mutableIntStateOf(0) }
    val res = remote(me.id to retry) { model.service.requestJson("GET", "/api/media/catalog") }
    // Interleave movies and series, keeping at most 10 entries
    val items = remember(res.value) {
        val movies = res.value.rows().filter { it.str("type") == "Movie" }
        val shows = res.value.rows().filter { it.str("type") == "Series" }
        (0 until maxOf(movies.size, shows.size)).flatMap { i -> listOfNotNull(movies.getOrNull(i), shows.getOrNull(i)) }.take(10)
    }
    // When loading is done with no error and no entries, the section draws nothing at all, not
    // even its header.
    if (!res.loading && res.error == null && items.isEmpty()) return
    Column(Modifier.testTag("home:new"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the see-all button to the end of the row.
            Kicker(fc("home_new"), modifier = Modifier.weight(1f))
            // The button is disabled while busy is true.
            TextButton(onClick = onSeeAll, enabled = !busy, modifier = Modifier.testTag("home:new:all")) {
                Text(fc("home_new_all"), style = FcType.label, color = p.goldOn, fontWeight = FontWeight.Bold)
            }
        }
        // While loading or after an error "latest uploads" stays on Home, with a retry
        if (res.loading || res.error != null) { BusyOrError(res) { retry++ }; return@Column }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying posters by id keeps their identity across recompositions, so ids must be
            // distinct within the row.
            items(items, key = { it.str("id") }) { it ->
                // One poster, drawn by HomeNewItem; a tap opens the title's detail.
                HomeNewItem(items, model, busy, onPlay)(this, items.indexOf(it))
            }
        }
    }
}
