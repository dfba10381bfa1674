/*
 * Draws the storage map screen from a JSON storage tree fetched from the admin service. The tree
 * can be grouped by kind or by drive, and the screen shows a breadcrumb path, a treemap of the
 * current container's children, proportional stand tiles and a detail card for the selected node.
 * FamStorageMapPage keeps the view mode, breadcrumb path and selected id as saveable state, and
 * rebuilds the ancestor chain from the path on each composition. It passes the container,
 * selection and inherited color down to the tiles and MapDetail. nodeColor and shade color every
 * tile, stand and swatch, and MiniTreemap lays out a compact treemap from the same node shape
 * through squarify.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.squarify
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// MARK: - Treemap tiles

private val KIND_COLORS = mapOf(
    "videos" to Color(0xFFB9A0F5), "tv" to Color(0xFFB9A0F5), "movies" to Color(0xFF81BAFF),
    "audio" to Color(0xFF72D4DC), "music" to Color(0xFF72D4DC), "audiobooks" to Color(0xFF8FDCC7),
    "podcasts" to Color(0xFF9FE3EA), "photos" to Color(0xFFF1A7CB), "downloads" to Color(0xFFEFAF6F),
    "in-progress" to Color(0xFFF2C07F), "people" to Color(0xFFE6CD8C), "family" to Color(0xFFF0D17E),
    "old-backups" to Color(0xFFF0D17E), "phone-sync" to Color(0xFFF0D17E),
    "retired-phone-sync" to Color(0xFFE8C56A), "takeout" to Color(0xFFF5DC9C),
    "rescue" to Color(0xFFFFBC98), "system" to Color(0xFFA2CAD7), "famapp-data" to Color(0xFFA2CAD7),
    "app-data" to Color(0xFF8FBCCB), "app-installs" to Color(0xFFB7D5DF),
    "server-backups" to Color(0xFFC4DDE4)
)
/**
 * Used when a node has no kind color and no color was inherited from an ancestor.
 */
private val FALLBACK = Color(0xFFAAB2C3)
/**
 * Drive nodes pick one of these five by hashing their id, so a given drive id maps to the same
 * color each time within the running process.
 */
private val DRIVE_COLORS = listOf(
    Color(0xFF8FB4DA), Color(0xFF9FC7B8), Color(0xFFC3B3E0), Color(0xFFD9C08F), Color(0xFFB7C6D3)
)

/**
 * Color precedence: nodes flagged "free" first, then drive ids by hash, then the kind table keyed
 * by id, then the caller's inherited color, then FALLBACK.
 */
internal fun nodeColor(node: JsonElement, inherited: Color?): Color {
    if (flag(node, "free")) return Color(0xFF1B3448)
    // A non-blank "ref" replaces "id" as the color key, so a node that refers to a kind or drive
    // takes that kind or drive's color.
    val ref = str(node, "ref")
    val id = if (ref.isBlank()) str(node, "id") else ref
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an index
    // in 0..4 instead of a negative remainder.
    if (id.startsWith("drive:")) return DRIVE_COLORS[(id.hashCode() and Int.MAX_VALUE) % DRIVE_COLORS.size]
    // An id missing from KIND_COLORS gets the inherited color when one is given, so nested folders
    // keep their top-level kind's tint.
    return KIND_COLORS[id] ?: inherited ?: FALLBACK
}

/**
 * Scales each RGB channel toward black by the fraction and keeps alpha; by = 0.14 multiplies a
 * channel of 1.0 down to 0.86.
 */
internal fun Color.shade(by: Float) = Color(red * (1 - by), green * (1 - by), blue * (1 - by), alpha)

/** Squarified treemap of the nodes by size; labels only when the tile can hold them. */
@Composable
fun MiniTreemap(nodes: List<JsonElement>, modifier: Modifier) {
    BoxWithConstraints(modifier.clip(RoundedCornerShape(12.dp))) {
        // The layout is recomputed only when the node list or the available size changes; squarify
        // receives the byte sizes and the box size in dp, so tile coordinates come back in dp.
        val tiles = remember(nodes, maxWidth, maxHeight) {
            squarify(nodes.map { num(it, "bytes") }, maxWidth.value, maxHeight.value)
        }
        // Each tile carries an index back into nodes, which is how its color and label are looked
        // up.
        for (t in tiles) {
            val node = nodes[t.index]
            val color = nodeColor(node, null)
            Box(
                Modifier
                    .offset(t.x.dp, t.y.dp)
                    .size(t.width.dp, t.height.dp)
                    .padding(1.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Brush.verticalGradient(listOf(color, color.shade(0.14f)))),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label is drawn only on tiles wider than 64 dp and taller than 22 dp; smaller
                // tiles show color alone.
                if (t.width > 64 && t.height > 22) {
                    Text(
                        str(node, "label"),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = Color(0xFF0E1620),
                        style = FcType.meta,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

// MARK: - The map

@Composable
fun FamStorageMapPage(vm: AppViewModel, open: (String) -> Unit) {
    // The revision is passed to remote as a key and handed to the retry item when the fetch yields
    // no value.
    val revision = remember { mutableIntStateOf(0) }
    val remote = remote(revision.intValue) { vm.service.requestJson("GET", "/api/admin/storage-map") }
    // byDrive, path and selected survive configuration changes; path holds child ids from the root
    // down, and selected holds the id of one child of the current container or null.
    val byDrive = rememberSaveable { mutableStateOf(false) }
    val path = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    // Back is intercepted only while inside a container; it climbs one level and clears the
    // selection, because the old id belongs to the deeper level.
    BackHandler(path.value.isNotEmpty()) {
        path.value = path.value.dropLast(1); selected.value = null
    }

    // Selecting a stand scrolls the map section to the top.
    val listState = rememberLazyListState()
    // Index 4 is the treemap item, counted after the header, status, mode and breadcrumb items.
    // Adding or removing an item before it changes this index.
    LaunchedEffect(selected.value) {
        if (selected.value != null) listState.animateScrollToItem(4)
    }

    HubBackdrop {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .testTag("map:screen"),
            state = listState,
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp + LocalBottomChromeInset.current),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { with(StorageMapHeaderItem(remote)) { Content() } }
            item { remote.remoteStatusItem() }
            // A JsonNull value stops the list after the retry item, and a response without the
            // "ready" flag stops it after the empty state, so later items can assume a usable map
            // object.
            if (remote.value == JsonNull) { item { remote.retryItem(revision) }; return@LazyColumn }
            if (!flag(remote.value, "ready")) { item { Empty("map_empty", "map_empty_hint", "storage_priming") }; return@LazyColumn }

            val o = remote.value.obj()
            // The two groupings are separate trees in the response, so a path built in one mode
            // does not resolve in the other.
            val root = o[if (byDrive.value) "byDrive" else "byKind"] ?: JsonNull
            // Walk the breadcrumb down to the current container.
            val ancestors = mutableListOf(root)
            var breadColor: Color? = null
            // Each path step is looked up among the previous node's children; an id that no longer
            // exists ends the walk, leaving the deepest resolved node as current.
            for (step in path.value) {
                val next = rows(ancestors.last(), "children").firstOrNull { str(it, "id") == step } ?: break
                // In kind mode the color comes from the first level below the root (ancestors.size
                // is 1 while resolving it); in drive mode it comes from the second level, the node
                // under a drive.
                if (ancestors.size == 1 && !byDrive.value) breadColor = nodeColor(next, null)
                if (byDrive.value && ancestors.size == 2) breadColor = nodeColor(next, null)
                ancestors.add(next)
            }
            val current = ancestors.last()
            // Zero-byte children are dropped here, so the treemap, stands and detail card never
            // show empty entries.
            val children = rows(current, "children").filter { num(it, "bytes") > 0 }
            // When nothing is selected, or the selected id is not among the visible children, the
            // detail card describes the container itself.
            val sel = children.firstOrNull { str(it, "id") == selected.value } ?: current

            item {
                // 1. How you look at it.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(P.hairline.copy(alpha = 0.5f))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each triple is (mode value to set, whether this segment is active, text
                    // key).
                    for ((dim, on, key) in listOf(
                        Triple(false, !byDrive.value, "map_by_kind"),
                        Triple(true, byDrive.value, "map_by_drive"),
                    )) {
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(15.dp))
                                .background(if (on) P.accentOn else Color.Transparent)
                                .fcTile("map:mode:${key}") {
                                    // Switching mode resets path and selection, because ids from
                                    // one tree do not resolve in the other.
                                    byDrive.value = dim; path.value = emptyList(); selected.value = null
                                }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                fc(key),
                                style = FcType.item.copy(fontWeight = FontWeight.Medium),
                                color = if (on) Color(0xFF0E1620) else P.text, maxLines = 1
                            )
                        }
                    }
                }
            }
            item {
                // 2. Where you are.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .testTag("map:crumbs"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The root pill is drawn solid only at the top level.
                    GlassPill(fc("map_title"), Modifier.testTag("map:root"), solid = path.value.isEmpty()) {
                        path.value = emptyList(); selected.value = null
                    }
                    // Crumb i shows ancestors[i], and tapping it keeps the first i path steps; for
                    // path [a, b, c], tapping i = 2 leaves [a, b] with b as the container.
                    for (i in 1 until ancestors.size) {
                        Text("›", color = P.muted, style = FcType.body)
                        GlassPill(
                            str(ancestors[i], "label"), Modifier.testTag("map:crumb:${i - 1}"),
                            solid = i == ancestors.size - 1
                        ) {
                            path.value = path.value.take(i); selected.value = null
                        }
                    }
                }
            }
            item {
                // 3. What's in here: tiles that select, open (a second tap) and read aloud.
                Frost {
                    // The last argument is the depth of the current container, 0 at the root.
                    TreemapItem(children, breadColor, sel, path, selected, vm, ancestors.size - 1)(this@item)
                    Spacer(Modifier.height(14.dp))
                    // Children are already filtered to positive sizes, so the sum is zero only for
                    // an empty list; falling back to 1.0 keeps the division below from dividing by
                    // zero.
                    val total = children.sumOf { num(it, "bytes") }.takeIf { it > 0 } ?: 1.0
                    // Stands are laid out two per row; with five children the last row holds one.
                    children.chunked(2).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            for (n in pair) {
                                val sid = str(n, "id")
                                Box(Modifier.weight(1f)) {
                                    TreeStand(
                                        n, nodeColor(n, breadColor),
                                        num(n, "bytes") / total,
                                        sid == path.value.lastOrNull(), sel === n, { vm.formatSize(it) }
                                    ) {
                                        // Tapping the selected stand again clears the selection;
                                        // tapping another stand moves it there.
                                        val was = selected.value
                                        selected.value = if (was == sid) null else sid
                                    }
                                }
                            }
                            // A lone last stand gets an equal-weight spacer so it keeps half the
                            // row width instead of stretching across.
                            if (pair.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            item { Kicker(fc("map_safety_head")) }
            // Opening is offered only for a selected child flagged "openable", never for the
            // container itself.
            item {
                // 4. How safe, how many hands.
                MapDetail(
                    vm, sel, current, root, nodeColor(sel, breadColor),
                    canOpen = sel !== current && flag(sel, "openable")
                ) {
                    // The path is first cut to the steps that actually resolved (ancestors.size -
                    // 1), so stale trailing ids are dropped before the selected id is appended;
                    // path [a, x] with x missing becomes [a, id].
                    path.value = path.value.take(ancestors.size - 1) + str(sel, "id"); selected.value = null
                }
            }
        }
    }
}

/**
 * Shows one node's kind, label, size, description, locations, owner, share of the whole map,
 * safety verdict and suggested actions. Rows without a value are left out.
 */
@Composable
internal fun MapDetail(
    vm: AppViewModel,
    sel: JsonElement,
    container: JsonElement,
    root: JsonElement,
    color: Color,
    canOpen: Boolean,
    openIt: () -> Unit,
) {
    Frost(Modifier
        .fillMaxWidth()
        .testTag("map:detail")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(color))
            Kicker(str(sel, "kind"))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(str(sel, "label"), Modifier.weight(1f), color = P.text, style = FcType.title)
            Text(
                vm.formatSize(num(sel, "bytes").toLong()), color = P.text,
                style = FcType.item.copy(fontFamily = PlexMono)
            )
        }
        Text(str(sel, "what"), color = P.text, style = FcType.body)

        // Only primitive entries with non-null content in "where" are kept, and a missing or
        // non-array "where" gives an empty list, which hides the row.
        val lives = (sel.obj()["where"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .let { it ?: emptyList() }
        // Share is the node's bytes over the active tree root's bytes, e.g. 250 of 1000 formats as
        // "25.0%". It is omitted when the root size is not positive, or when the container is the
        // root and nothing is selected.
        val rootBytes = num(root, "bytes")
        // No share line when looking at the whole map itself.
        val share = if ((sel === container && container === root) || rootBytes <= 0) null
        else "%.1f%%".format(num(sel, "bytes") / rootBytes * 100)
        for ((label, value) in listOf(
            "map_lives_on" to lives.joinToString(", "),
            "map_used_by" to str(sel, "owner"),
            "map_share" to share?.let { fc("map_share_value").fill("pct" to it) }.orEmpty()
        )) {
            // A blank value hides its row, so a node without locations, owner or share shows fewer
            // lines.
            if (value.isBlank()) continue
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Kicker(fc(label), modifier = Modifier
                    .width(92.dp)
                    .padding(top = 3.dp))
                Text(value, Modifier.weight(1f), color = P.text, style = FcType.body)
            }
        }

        // Any safety value other than "safe" or "keep", including a missing one, shows the warning
        // style.
        val (glyph, safetyLabel, tint) = when (str(sel, "safety")) {
            "safe" -> Triple("✓", fc("map_safe"), HubColor.good)
            "keep" -> Triple("■", fc("map_keep"), HubColor.problem)
            else -> Triple("▲", fc("map_care"), HubColor.warning)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(tint.copy(alpha = 0.12f))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                "$glyph ${safetyLabel.uppercase()}", color = tint,
                style = FcType.label.copy(fontFamily = PlexMono)
            )
            (sel.obj()["actions"] as? JsonArray)?.forEach {
                // Each entry in "actions" is cast straight to JsonPrimitive, so the array is
                // expected to hold primitives only.
                Text((it as JsonPrimitive).content, color = P.text, style = FcType.body)
            }
        }
        // The open button's label inserts the node's label into the "name" slot of the localized
        // text.
        if (canOpen) GlassPill(
            fc("map_look_inside").fill("name" to str(sel, "label")), Modifier
                .fillMaxWidth()
                .testTag("map:open"), onClick = openIt
        )
    }
}

