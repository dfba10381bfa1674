/*
 * Builds a two-row grid of four hub tiles (problems, updates, cleanup and people) from one JSON
 * summary plus a separate problem list. invoke pulls the updates, cleanup and people sections out
 * of data and works out a count and a subtitle for each tile. Each tile goes to JobTile with a tag
 * string and a tap action that passes a destination key to open. Nothing is stored between calls,
 * so every composition recomputes the tiles from data.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * open receives the destination key for a tapped tile: fix, updates, cleanup or people.
 */
private class HubTilesItem(
    private val data: JsonElement,
    private val problems: List<JsonElement>,
    private val open: (String) -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) { val updates = obj(data)["updates"] ?: JsonNull
            val cleanup = obj(data)["cleanup"] ?: JsonNull
            val people = obj(data)["people"] ?: JsonNull
            // Pending system updates add one to the count unless they install automatically
            val updateCount = rows(updates, "apps").size + (obj(updates)["system"]?.let { s ->
                if (num(s, "updates") > 0 && !flag(s, "automatic")) 1 else 0
            } ?: 0)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The count is problems.size, and the subtitle is the first problem's title or
                    // the none text when the list is empty.
                    JobTile(
                        Modifier.weight(1f),
                        "▲ ${fc("hub_tile_problems")}",
                        HubColor.problem,
                        problems.size.toString(),
                        if (problems.isEmpty()) fc("hub_problems_none") else problems.first().str("title"),
                        "hub:tile:problems",
                    ) { open("fix") }
                    // With apps A and B the subtitle reads "A, B". With no apps but three manual
                    // system updates, the count is 1 and the joined name list is blank, so ifBlank
                    // shows the ready text instead.
                    JobTile(
                        Modifier.weight(1f),
                        "↓ ${fc("hub_tile_updates")}",
                        HubColor.updates,
                        updateCount.toString(),
                        if (updateCount == 0) fc("hub_updates_none")
                        else rows(updates, "apps").joinToString(", ") { it.str("name") }
                            .ifBlank { fc("hub_updates_ready") },
                        "hub:tile:updates",
                    ) { open("updates") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // When reclaim is zero or negative, the tile shows a literal "0" and
                    // formatSize is not called.
                    val reclaim = num(cleanup, "downloadOnlyBytes").toLong()
                    JobTile(
                        Modifier.weight(1f),
                        "✦ ${fc("hub_tile_cleanup")}",
                        HubColor.cleanup,
                        if (reclaim > 0) vm.formatSize(reclaim) else "0",
                        fc("hub_cleanup_body"),
                        "hub:tile:cleanup",
                    ) { open("cleanup") }
                    val invites = num(people, "invites").toInt()
                    val blocked = num(people, "blocked").toInt()
                    JobTile(
                        Modifier.weight(1f),
                        "◉ ${fc("hub_tile_people")}",
                        HubColor.people,
                        num(people, "count").toInt().toString(),
                        when {
                            // Invites take precedence over blocked, so invites 2 with blocked 5
                            // shows the invites text with n set to 2.
                            invites > 0 -> fill(fc("hub_people_invites"), "n" to invites)
                            blocked > 0 -> fill(fc("hub_people_blocked"), "n" to blocked)
                            else -> fc("hub_people_all")
                        },
                        "admin:people",
                    ) { open("people") }
                }
            }
    }
}
