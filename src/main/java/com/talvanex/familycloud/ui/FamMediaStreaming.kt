package com.talvanex.familycloud.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// The streaming layout of the video library (FamMedia.4): rails of cards under a featured hero.

/** The glyph before a rail's title. */
enum class RailIcon(val glyph: String) { Chip("◆") }

/**
 * Art URL of a catalog item: [field], else [fallback], else the poster. Only server paths load, as
 * in MediaHero. [context] names where the art shows; the server keeps one image per field, so it
 * leaves the path as it is.
 */
@Suppress("UNUSED_PARAMETER")
fun AppViewModel.mediaImage(item: JsonElement, field: String, fallback: String, context: String? = null): String? =
    listOf(str(item, field), str(item, fallback), str(item, "poster")).firstOrNull { it.startsWith("/api/") }
        ?.let { mediaUrl(service, it) }

/** The backdrop variant saved in the app's preferences; null keeps the server's default art. */
fun SharedPreferences.preferredBackdropContext(): String? = getString("backdropContext", null)

/** The hero takes the preferred variant, else the one that suits the [layout] it sits in. */
fun heroBackdropContext(preferred: String?, layout: String): String = preferred ?: layout

/** Whether [genre] is one of the item's string genres. */
fun JsonElement.hasGenre(genre: String): Boolean = rows(this, "genres").any { (it as? JsonPrimitive)?.contentOrNull == genre }

/** A genre card's fill: a steady tint from the name, so a genre keeps its colour across visits. */
fun streamingGenreStyle(genre: String): Color = Color.hsl((genre.hashCode().mod(360)).toFloat(), 0.45f, 0.32f)

/** A titled row of plain words (genres) on cards tinted by [tint]; the library's shelves are MediaShelf's. */
@Composable
fun StreamingRail(title: String, items: List<String>, icon: RailIcon, tint: (String) -> Color) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("${icon.glyph}  $title", color = P.text, style = FcType.title, modifier = Modifier.padding(horizontal = 22.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(items) { entry ->
                Box(
                    Modifier.width(150.dp).height(84.dp).clip(RoundedCornerShape(16.dp)).background(tint(entry)).padding(12.dp),
                    contentAlignment = Alignment.BottomStart,
                ) { Text(entry, color = Color.White, style = FcType.item) }
            }
        }
    }
}

/** The featured title: art, title, facts line, progress in percent (0–100) and one action. */
@Composable
fun StreamingHero(title: String, subtitle: String, progress: Float, image: String?, action: String, primary: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp).height(320.dp)
            .clip(RoundedCornerShape(30.dp)).background(P.panel2).clickable(onClick = onClick)
    ) {
        if (image != null) AsyncImage(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF07101C).copy(alpha = 0.96f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = Color.White, style = FcType.display, maxLines = 2)
            Text(subtitle, color = Color.White.copy(alpha = 0.8f), style = FcType.meta)
            // Nothing watched yet draws no bar.
            if (progress > 0f) LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth(), color = P.accentOn)
            if (primary) Button(onClick) { Text(action) } else FilterChip(false, onClick, label = { Text(action) })
        }
    }
}

/**
 * A catalog card [width] wide: art (2:3 when [poster], else 16:9) with the title under it, or
 * [label] and [action] in place of a facts line (discover results show "…" and their download
 * label).
 */
@Composable
fun StreamingWideCard(item: JsonElement, vm: AppViewModel, onClick: () -> Unit, width: Dp, label: String = "", action: String = "", context: String? = null, poster: Boolean = false) {
    Column(Modifier.width(width).clickable(onClick = onClick).testTag("media:${str(item, "id")}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(if (poster) 2f / 3f else 16f / 9f).clip(RoundedCornerShape(16.dp)).background(P.panel2)) {
            val art = if (poster) vm.mediaImage(item, "poster", "backdrop", context) else vm.mediaImage(item, "backdrop", "poster", context)
            if (art != null) AsyncImage(art, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Progress along the bottom edge, as the hero shows it.
            val done = if (flag(item, "watched")) 1f else num(item, "progress").toFloat()
            if (done > 0f) LinearProgressIndicator({ done }, Modifier.fillMaxWidth().align(Alignment.BottomCenter), color = P.accentOn)
        }
        Text(str(item, "title"), color = P.text, style = FcType.item, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (label.isNotEmpty() || action.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = P.muted, style = FcType.meta)
            Text(action, color = P.accentOn, style = FcType.meta)
        } else MediaFacts(item)
    }
}

// ── The library as a column or a grid ──
// onSort hands on a title with the source that opens it ("library"), or JsonNull with a sort key.

/** The sort keys as chips; choosing one hands its key on. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun libraryColumnHeader(model: AppViewModel, sortCycle: List<String>, onSort: (JsonElement, String) -> Unit) =
    Row(Modifier.padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        sortCycle.forEach { key -> FilterChip(false, { onSort(JsonNull, key) }, label = { Text(fc("sort_$key")) }) }
    }

/** The titles, one wide card each. */
@Composable
internal fun libraryColumnList(model: AppViewModel, list: List<JsonElement>, onSort: (JsonElement, String) -> Unit) =
    Column(Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        list.forEach { item -> StreamingWideCard(item, model, { onSort(item, "library") }, 220.dp) }
    }

/** Below the list, the sort goes back to the cycle's first key. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun libraryColumnFooter(model: AppViewModel, sortCycle: List<String>, onSort: (JsonElement, String) -> Unit) {
    sortCycle.firstOrNull()?.let { first -> TextButton({ onSort(JsonNull, first) }) { Text(fc("sort_$first")) } }
}

/** A size label under the column. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun libColRow(model: AppViewModel, label: String, sortCycle: List<String>, onSort: (JsonElement, String) -> Unit) =
    Text(label, color = P.textSecondary, style = FcType.meta, modifier = Modifier.padding(horizontal = 22.dp))

/** Above the grid: the first title as the hero. */
@Composable
internal fun libraryGridHeader(model: AppViewModel, list: List<JsonElement>, onSort: (JsonElement, String) -> Unit) {
    list.firstOrNull()?.let { first -> MediaHero(model, first, fc("recent")) { onSort(first, "library") } }
}

/**
 * One title of the grid, FamLibraryItemContent's cell: while [selected] (discovering) a tap opens
 * the result as the kind it carries, else the title from the library.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LazyGridItemScope.gridItem(item: JsonElement, model: AppViewModel, onSort: (JsonElement, String) -> Unit, selected: MutableState<Boolean>, query: String) =
    with(FamLibraryItemContent(listOf(item), model, { source, it -> onSort(it, source) }, selected, str(item, "kind"))) { invoke(0) }
