package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me

// Editor for the customizable home screen: section visibility and order, tile order.
// The admin tile and section are only offered to admins.
@Composable
fun HomeLayoutSettings(vm: AppViewModel, me: Me, style: FamStyle, change: (FamStyle) -> Unit, save: () -> Unit, openPreview: () -> Unit) {
    val context = LocalContext.current
    // Non-admins never see the admin tile offered.
    val tileKeys = HOME_TILE_KEYS.filter { it != "admin" || me.isAdmin }
    // Saved section order comes first and any default section missing from it is appended;
    // distinct keeps the first occurrence. For example, saved ["tips","files"] with defaults
    // ["files","new","tips"] gives ["tips","files","new"].
    val sectionKeys = (style.homeSections + HOME_SECTIONS).distinct().filter { it != "admin" || me.isAdmin }

    // Header row pins Preview at the trailing edge above the scrolling list.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            androidx.compose.material3.TextButton(openPreview, Modifier.testTag("home:preview")) { Text(fc("app_preview")) }
        }
        androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f).testTag("home:editor"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { item {
            Text(fc("settings_hl_heading"), color = p.textSecondary, style = FcType.title.copy(fontWeight = FontWeight.Medium))
        }
        item {
            Panel {
                // Simple Mode: the main tiles as icons, with the "new" and "tips" sections hidden.
                androidx.compose.material3.OutlinedButton(
                    { change(style.copy(homeTiles = listOf(
                        "files",
                        "photos",
                        "videos",
                        "family"
                    ), homeSections = HOME_SECTIONS, homeHidden = listOf("new", "tips"), homeTileLayout = "icons")) },
                    Modifier.testTag("home:simple")
                ) { Text(fc("app_simple")) }
                Text(fc("home_simple_help"), color = p.textSecondary, style = FcType.meta)
            }
        }
        // One row per home section, keyed by the section name.
        HOME_SECTIONS.filter { it != "admin" || me.isAdmin }.forEach { section ->
            val shown = section !in style.homeHidden
            item(key = "section:$section") {
                SectionItem(section, style, change, shown, tileKeys)
            }
        }
        // The order Home follows: up and down move a shown section among the shown ones.
        val shownSections = sectionKeys.filter { it !in style.homeHidden }
        items(sectionKeys.size, key = { "place:" + sectionKeys[it] }) { HomeLayoutItem(sectionKeys, shownSections, change, style, sectionKeys)(this, it) }
        item { Text(fc("settings_hl_order"), color = p.textSecondary, style = FcType.meta) }
        // Only the tiles that are not hidden take part in the ordering.
        val shownKeys = (style.homeTiles + tileKeys).distinct().filter { it in tileKeys && it !in style.homeHidden }
        // The "order:" prefix keeps these keys apart from the "section:" keys, because every key
        // in one LazyColumn must be unique.
        items(shownKeys, key = { "order:" + it }) { key ->
            HomeItemContent(key, shownKeys, change, style, tileKeys)
        }
        item {
            Column {
                // Restores the default section and tile order and unhides "admin", but keeps every
                // other hidden entry.
                Button(onClick = { change(style.copy(homeSections = HOME_SECTIONS, homeHidden = style.homeHidden - "admin", homeTiles = FamStyle().homeTiles)) }, Modifier.testTag("home:resetLayout")) { Text(fc("settings_hl_resetLayout")) }
                // Empties the hidden list, so every tile and section shows again.
                Button(onClick = { change(style.copy(homeHidden = emptyList())) }, Modifier.testTag("home:resetAdd").padding(bottom = 12.dp)) { Text(fc("settings_hl_resetAdd")) }
            }
        }
    } }
}

// One section's panel: its switch, its help and, for "apps", the tiles it offers.
@Composable
private fun SectionItem(key: String, style: FamStyle, change: (FamStyle) -> Unit, shown: Boolean, allowed: List<String>) =
    Panel { HomeLayoutSettingsItem(key, style, change, shown, allowed) }

// One row of the tile order: up and down move the tile among the shown ones, and the saved order
// becomes that list, less the tiles not picked for Home.
@Composable
private fun HomeItemContent(key: String, shown: List<String>, change: (FamStyle) -> Unit, style: FamStyle, allowed: List<String>) {
    val at = shown.indexOf(key)
    fun move(by: Int) = change(style.copy(homeTiles = moveHomeItem(shown, at, by).filter { it in style.homeTiles && it in allowed }))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(fc(key), style = FcType.body, modifier = Modifier.weight(1f))
        TextButton({ move(-1) }, enabled = at > 0, modifier = Modifier.testTag("home:order-up:$key")) { Text("↑") }
        TextButton({ move(1) }, enabled = at < shown.lastIndex, modifier = Modifier.testTag("home:order-down:$key")) { Text("↓") }
    }
}

// Moves the item at `index` by `by` places; returns the list unchanged if either position
// is out of range.
internal fun moveHomeItem(values: List<String>, index: Int, by: Int): List<String> {
    // Checking the index first means removeAt cannot throw.
    if (index !in values.indices) return values
    val to = index + by
    if (to !in values.indices) return values
    // The item is removed before it is inserted, so `to` indexes the shortened list and the item
    // ends up at position `to`. For example, [a,b,c] with index 0 and by 1 gives [b,a,c].
    return values.toMutableList().also { it.add(to, it.removeAt(index)) }
}
