package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.contentOrNull

/**
 * One line of facts about a media item: year, rating and up to two genres.
 */
@Composable
internal fun MediaFacts(element: kotlinx.serialization.json.JsonElement, onDark: Boolean = false) {
    // Zero or negative year and rating count as missing and are dropped. A rating of 7.84 shows as
    // "★ 7.8", and a year of 2019.0 as "2019".
    val parts = listOf(
        num(element, "year")?.takeIf { it > 0 }?.toInt()?.toString(),
        num(element, "rating")?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
        (obj(element)["genres"] as? kotlinx.serialization.json.JsonArray)?.take(2)
            ?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull }
            ?.joinToString(" · "),
    ).filter { !it.isNullOrBlank() }
    // Genres use the narrow " · " and the parts use a wider separator, so the groups stay apart.
    // With no parts the text is empty.
    Text(parts.joinToString("  ·  "),
        color = if (onDark) Color.White.copy(alpha = 0.8f) else p.muted,
        style = FcType.meta, maxLines = 2)
}

/** A media card: a 2:3 poster (square when [tall]) over a tinted gradient, or the title when there is no poster. */
@Composable
internal fun MediaTile(model: AppViewModel, element: kotlinx.serialization.json.JsonElement, tall: Boolean = false, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(if (tall) 1f else 2f / 3f)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(p.panel2, p.accentOn.copy(alpha = 0.15f)))),
            contentAlignment = Alignment.Center
        ) {
            // Uses the cover only when the poster is blank.
            val img = str(element, "poster").ifBlank { str(element, "cover") }
            // Only "/api/" paths are loaded through mediaUrl. Any other value, including blank or
            // absolute URLs, shows the title in the box instead.
            if (img.startsWith("/api/")) {
                coil3.compose.AsyncImage(
                    model = mediaUrl(model.service, img),
                    contentDescription = str(element, "title"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            } else {
                Text(str(element, "title"),
                    modifier = Modifier.padding(18.dp), style = FcType.item)
            }
        }
        Text(str(element, "title"), style = FcType.item, maxLines = 2,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        MediaFacts(element)
    }
}

@Composable
internal fun ToolShell(model: AppViewModel, service: String, title: String, subtitle: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp)) {
        // Every tool except "default" gets a link back to "default".
        if (service != "default") {
            Text("Apps /", color = p.accentOn, style = FcType.kicker, modifier = Modifier.clickable { model.openTool("default") })
        }
        Text(title, style = FcType.title)
        Text(subtitle, color = p.muted, style = FcType.body, modifier = Modifier.padding(top = 3.dp, bottom = 12.dp))
        content()
    }
}

@Composable
internal fun CompactRow(item: kotlinx.serialization.json.JsonElement, note: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).let { if (onClick != null) it.clickable(onClick = onClick) else it },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The "name" value is the fallback for a missing "title".
        Text(str(item, "title", str(item, "name")), modifier = Modifier.weight(1f), style = FcType.item)
        // Archived items are tinted with the music colour.
        Text(note, color = if (toBool(item, "archived")) p.music else p.muted, style = FcType.meta)
    }
    RowDivider()
}

@Composable
internal fun MusicScreen(model: AppViewModel, query: String) {
    data class Feed(val songs: List<kotlinx.serialization.json.JsonElement>, val playlists: List<kotlinx.serialization.json.JsonElement>, val albums: List<kotlinx.serialization.json.JsonElement>)
    var sub by remember { mutableStateOf("Songs") }
    var sel by remember { mutableStateOf<kotlinx.serialization.json.JsonElement?>(null) }
    // Keyed on query, so a new query refetches. The three lists are capped at 80, 40 and 40 items.
    val fetched = rememberResource(model, "music", query, "song.list") { svc, q ->
        Feed(
            songs = api(svc).list("song", q, 80),
            playlists = api(svc).list("playlist", q, 40),
            albums = api(svc).list("album", q, 40)
        )
    }
    // Stands in when a successful fetch carries a null value.
    val empty = Feed(emptyList(), emptyList(), emptyList())
    when (val fetch = fetched) {
        is Fetch.Loading -> Loading("Music")
        is Fetch.Failed -> ErrorStatus(fetch.message, "Music") { model.reloadView() }
        is Fetch.Ok -> MediaScreen(
            title = "Music", query = query, album = fetch.value ?: empty,
            playlistCaveat = "Music playlists are .m3u files without extended metadata — shown by file name.",
            mediaKind = "song", archiveService = "music", archiveName = "song.archive", archiveId = "song.archive",
            sub = sub, onSub = { sub = it }, onPlay = { sel = it }
        )
    }
    // The dialog stays open while sel is set, and dismissing it clears sel.
    sel?.let { song ->
        MediaPlayerDialog(model, "music", song) { sel = null }
    }
}
