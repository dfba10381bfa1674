/*
 * Draws a shared tool page frame, a tappable list row, and a music screen that loads songs,
 * playlists and albums for a query and passes them to a shared media screen. ToolShell shows a
 * back link only outside the "default" service, which reopens that service through model.openTool.
 * MusicScreen keeps the chosen sub-tab and the song being played in remembered state, so both
 * survive recomposition. Choosing a song opens a player dialog over the list until it is
 * dismissed.
 */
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


@Composable
internal fun ToolShell(model: AppViewModel, service: String, title: String, subtitle: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp)) {
        // On the "default" service no back link is drawn, while on any other service the link
        // returns to "default".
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
    // The row gets touch handling only when onClick is given, so display-only rows are not
    // clickable.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).let { if (onClick != null) it.clickable(onClick = onClick) else it },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows the "title" field and passes the "name" field as the fallback value.
        Text(str(item, "title", str(item, "name")), modifier = Modifier.weight(1f), style = FcType.item)
        // Notes for archived items are drawn in the music colour and all others are muted.
        Text(note, color = if (toBool(item, "archived")) p.music else p.muted, style = FcType.meta)
    }
    RowDivider()
}

@Composable
internal fun MusicScreen(model: AppViewModel, query: String) {
    // Bundles the three lists from one load, so a single Loading or Failed state covers all of
    // them.
    data class Feed(val songs: List<kotlinx.serialization.json.JsonElement>, val playlists: List<kotlinx.serialization.json.JsonElement>, val albums: List<kotlinx.serialization.json.JsonElement>)
    var sub by remember { mutableStateOf("Songs") }
    var sel by remember { mutableStateOf<kotlinx.serialization.json.JsonElement?>(null) }
    val fetched = rememberResource(model, "music", query, "song.list") { svc, q ->
        Feed(
            songs = api(svc).list("song", q, 80),
            playlists = api(svc).list("playlist", q, 40),
            albums = api(svc).list("album", q, 40)
        )
    }
    // A null Ok value falls back to three empty lists, so MediaScreen always receives a Feed.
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
    // onPlay sets sel to open the dialog, and dismissing the dialog sets sel back to null, which
    // closes it on the next recomposition.
    sel?.let { song ->
        MediaPlayerDialog(model, "music", song) { sel = null }
    }
}
