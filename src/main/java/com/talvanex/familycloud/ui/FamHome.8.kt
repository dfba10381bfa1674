/*
 * Builds the home screen's continue row from saved playback states: it lists video and audio
 * states, fetches the item each state points to, wraps both in one object and merges them into a
 * single capped list. The load is passed to remote with me.id and tick as its key. Its loading and
 * error state selects between BusyOrError, an empty message and a LazyRow of HomeRecentItem cards,
 * and a retry from BusyOrError increments tick.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// "Continue" strip: in-progress video and audio items, each wrapped with its kind and saved state.
@Composable
internal fun HomeRecent(
    m: AppViewModel,
    me: Me,
    p: FamStyle,
    tablet: Boolean,
    openTitle: (String, JsonElement) -> Unit,
    openShows: () -> Unit,
    playAudio: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped on retry to reload the strip.
    var tick by remember { mutableIntStateOf(0) }
    // Each section takes at least six entries: a style limit of 2 gives 3 + 3 = 6, and 5 gives 5 +
    // 3 = 8.
    val limit = p.homeRecentLimit.coerceAtLeast(3) + 3
    val recent = remote(me.id to tick) {
        val items = mutableListOf<JsonElement>()
        // Video progress only when the videos feature is granted.
        if (grants(me.access, "videos")) {
            // A failure anywhere in this block drops only the video section, and audio entries can
            // still load.
            runCatching {
                // Only started, unwatched states remain, sorted newest first before take, so the
                // cap keeps the latest ones.
                val idle = rows(m.service.requestJson("GET", "/api/media/state"))
                    .filter { num(it, "positionSeconds") > 0.0 && !flag(it, "watched") }
                    .sortedByDescending { num(it, "updatedAt") }
                    .take(limit)
                for (st in idle) {
                    // A failed item fetch skips only that state, so the section can end up shorter
                    // than limit.
                    val item = runCatching {
                        m.service.requestJson("GET", "/api/media/items/${str(st, "id").enc()}")
                    }.getOrNull() ?: continue
                    items.add(JsonObject(mapOf("kind" to JsonPrimitive("video"), "item" to item, "state" to st)))
                }
            }
        }
        if (grants(me.access, "audiobooks") || grants(me.access, "music")) {
            runCatching {
                // Audio states are not sorted before take, so the entries kept follow the order of
                // the response, and distinctBy keeps the first state for each kind and item pair.
                val idle = rows(m.service.requestJson("GET", "/api/audio/state"))
                    .filter { num(it, "positionSeconds") > 0.0 && str(it, "kind") in listOf("books", "music") }
                    .distinctBy { "${str(it, "kind")}:${str(it, "itemId")}" }
                    .take(limit)
                for (st in idle) {
                    val item = runCatching {
                        m.service.requestJson("GET", "/api/audio/${str(st, "kind")}/items/${str(st, "itemId").enc()}")
                    }.getOrNull() ?: continue
                    // The state's own kind, books or music, is stored so that cards and keys tell
                    // the two audio sources apart.
                    items.add(JsonObject(mapOf("kind" to JsonPrimitive(str(st, "kind")), "item" to item, "state" to st)))
                }
            }
        }
        // Each section is capped at limit, so up to twice limit may arrive here. The merge is
        // ordered newest saved first and capped to limit again.
        JsonObject(mapOf("items" to JsonArray(items.sortedWith(DescendingByStateUpdate()).take(limit))))
    }
    Column(Modifier.testTag("home:recent"), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Kicker(fc("home_continue"), modifier = Modifier.padding(horizontal = 4.dp))
        // While loading or failed, only the kicker and BusyOrError render, and the return leaves
        // the composable early.
        if (recent.loading || recent.error != null) {
            BusyOrError(recent) { tick++ }
            return
        }
        val rows = rows(recent.value)
        if (rows.isEmpty()) {
            Text(fc("home_recent_empty"), style = FcType.meta, color = com.talvanex.familycloud.ui.p.textSecondary)
            return
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The key joins kind and the wrapped item's id, and every row built above carries an
            // item, so the non-null assertion holds for them.
            items(rows, key = { "${str(it, "kind")}:${str(obj(it)["item"]!!, "id")}" }) { e ->
                HomeRecentItem(e, context, m, tablet, openTitle, scope, openShows, playAudio)
            }
        }
    }
}
