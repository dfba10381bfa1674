/*
 * Renders the settings for one home-screen section, driven entirely by the passed FamStyle. Every
 * control builds an edited copy of that style and hands it to change, so nothing is stored here
 * and the caller must recompose with the new value for the controls to update. When the section is
 * "apps" and shown, the composable also lists tile checkboxes with reorder arrows and a layout
 * picker, all editing homeTiles and homeTileLayout.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * One section row in the home-layout list: its label, a plain-language
 * explanation of what it does, the show/hide switch, and — for the
 * "apps" section only — checkboxes choosing which app buttons appear.
 */
@Composable
internal fun ColumnScope.HomeLayoutSettingsItem(
    key: String,
    style: FamStyle,
    change: (FamStyle) -> Unit,
    shown: Boolean,
    allowed: List<String>,
) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label's text key is built from the section key, so "backup" looks up "home_backup".
        Text(fc("home_$key"), style = FcType.item, modifier = Modifier.weight(1f))
        // Turning the switch on removes key from homeHidden and turning it off adds it; distinct
        // keeps the key from being listed twice after repeated toggles.
        Switch(
            checked = shown,
            onCheckedChange = {
                change(style.copy(
                    homeHidden = if (it) style.homeHidden - key else (style.homeHidden + key).distinct()
                ))
            },
            modifier = Modifier.testTag("home:section:$key")
        )
    }
    // Plain-language help for the section.
    val help = when (key) {
        "apps" -> "home_shortcuts_help"
        "backup" -> "home_backup_help"
        "storage" -> "home_storage_help"
        "tips" -> "home_tips_help"
        "add" -> "home_add_help"
        "new" -> "home_new_help"
        "admin" -> "home_server_help"
        else -> "home_recent_help"
    }
    // Keys not matched above, including unknown ones, fall back to the recent-section help text.
    Text(fc(help), style = FcType.meta, color = p.textSecondary)
    // Brings back the tips already dismissed.
    if (key == "tips" && style.homeTipsSeen.isNotEmpty()) {
        // Emptying homeTipsSeen makes this button disappear on the next recomposition, since it
        // only shows while that list has entries.
        TextButton(
            onClick = { change(style.copy(homeTipsSeen = emptyList())) },
            modifier = Modifier.testTag("home:tips-reset")
        ) { Text(fc("home_tips_reset")) }
    }
    // The tile list and layout picker only appear while the apps section is shown.
    if (shown && key == "apps") {
        // Only allowed tiles are listed: selected ones first in the user's
        // order, then the rest.
        val ordered = (style.homeTiles + allowed).filter { it in allowed }.distinct()
        // Example: homeTiles [b, x, a] and allowed [a, b, c] give [b, a, c]; x stays in homeTiles
        // but is not listed.
        ordered.forEach { tile ->
            val picked = tile in style.homeTiles
            // at is a position in the full homeTiles list, which can include entries not listed
            // here; it is -1 for unpicked tiles, whose arrows are not drawn.
            val at = style.homeTiles.indexOf(tile)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // toggleable makes the whole checkbox-and-label row one 48dp click target;
                // selecting appends the tile to the end of homeTiles.
                Row(
                    Modifier.weight(1f).heightIn(min = 48.dp).toggleable(
                        value = picked, role = Role.Checkbox,
                        onValueChange = {
                            change(style.copy(
                                homeTiles = if (it) (style.homeTiles + tile).distinct()
                                    else style.homeTiles - tile
                            ))
                        }
                    ).testTag("home:toggle:$tile"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Passing null leaves the checkbox display-only so clicks go through the row's
                    // toggleable instead.
                    Checkbox(checked = picked, onCheckedChange = null)
                    Text(fc(tile), style = FcType.body)
                }
                // Only selected tiles can be reordered.
                if (picked) {
                    // Up is disabled for the first entry of homeTiles, and down below for the
                    // last, so moveHomeItem is called only with at plus or minus one.
                    IconButton(
                        onClick = { change(style.copy(homeTiles = moveHomeItem(style.homeTiles, at, -1))) },
                        enabled = at > 0,
                        modifier = Modifier.testTag("home:up:$tile")
                    ) { Icon(Icons.Default.ArrowUpward, contentDescription = fc("move_up")) }
                    IconButton(
                        onClick = { change(style.copy(homeTiles = moveHomeItem(style.homeTiles, at, 1))) },
                        enabled = at < style.homeTiles.lastIndex,
                        modifier = Modifier.testTag("home:down:$tile")
                    ) { Icon(Icons.Default.ArrowDownward, contentDescription = fc("move_down")) }
                }
            }
        }
        // How the app shortcuts are drawn.
        HorizontalDivider()
        Text(fc("home_tile_size"), style = FcType.item)
        // The chosen option string is written straight into homeTileLayout; each of the four
        // options is shown with its own label key.
        Choices(
            value = style.homeTileLayout, options = listOf("icons", "roomy", "compact", "list"),
            labels = mapOf("icons" to "home_icons", "roomy" to "home_roomy", "compact" to "home_compact", "list" to "home_list"),
            change = { change(style.copy(homeTileLayout = it)) }
        )
    }
}
