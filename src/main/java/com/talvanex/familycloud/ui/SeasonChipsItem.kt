/*
 * Lays out one filter chip per entry in the title's seasons, wrapping with 8 dp gaps. Picking a
 * chip stores its number in season, clears searched and bumps revision.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

@Composable
private fun SeasonChips(title: JsonElement, season: MutableState<Int>, searched: MutableState<Boolean>, revision: MutableIntState, context: android.content.Context) {
    // Selection compares season with the number truncated to Int, so a number of 2.0 matches
    // season 2.
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        // Season number 0 is shown as specials; others use the localized season label.
        rows(title, "seasons").forEach { s -> FilterChip(selected = season.value == num(s, "number").toInt(), onClick = { season.value = num(s, "number").toInt(); searched.value = false; revision.intValue += 1 }, label = { Text(if (num(s, "number") == 0.0) fc("managed_specials") else context.getString(context.resources.getIdentifier("fa_managed_season", "string", context.packageName), num(s, "number").toInt())) }) }
    }
}
