/*
 * Shows one audio library, music or books, as a searchable catalog grid, a playlist list or one
 * item's detail with its tracks. Catalog pages are fetched by offset and merged into
 * `accumulated`. The `revision` counter is part of every `remote` key, so incrementing it is how
 * this screen and the child pieces it hands `revisionState` to request a reload. `openId` switches
 * between the catalog and the detail view. The add-media and import flows replace the whole screen
 * through early returns, and the share dialog, playlist dialog and add-track sheet are drawn over
 * the content.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import java.util.UUID

// Audio library for music or books: catalog grid, playlists, item detail, sharing and adding tracks to playlists.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamAudio(vm: AppViewModel, kind: String, fullPlayer: () -> Unit, notice: (String) -> Unit, bulkEnabled: Boolean, mutationEnabled: Boolean) {
    // Used for the fallback title text in `selected` and passed on to the share and playlist
    // pieces.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Takes the values "mine" or "family". Because it is saveable with `kind` as input, switching
    // between music and books starts again at "mine".
    var libraryScope by rememberSaveable(kind) { mutableStateOf("mine") }
    var importing by rememberSaveable(kind) { mutableStateOf(false) }
    var adding by rememberSaveable(kind) { mutableStateOf(false) }
    // Kept as a `State` object because it is handed whole to `FamAudioItem` as well as read here
    // through the delegate below.
    val openIdState = rememberSaveable(kind) { mutableStateOf<String?>(null) }
    var openId by openIdState
    // The share, playlist and add-track pieces write these states themselves.
    val sharingState = remember { mutableStateOf(false) }; var sharing by sharingState
    val shareBusyState = remember { mutableStateOf(false) }; var shareBusy by shareBusyState
    val shareErrorState = remember { mutableStateOf<String?>(null) }; var shareError by shareErrorState
    val shareRequestState = remember { mutableStateOf(UUID.randomUUID().toString()) }; var shareRequestId by shareRequestState
    var query by rememberSaveable(kind) { mutableStateOf("") }
    // Unlike the saveable states, this library/playlists toggle is only remembered, so it falls
    // back to the library after a configuration change.
    var selecting by remember(kind) { mutableStateOf(false) }
    // Appears in the key of the catalog, playlist, detail and progress loads, so one increment
    // refetches all of them.
    val revisionState = remember { mutableIntStateOf(0) }; var revision by revisionState
    val playlistNameState = remember { mutableStateOf("") }; var playlistName by playlistNameState
    val dialogState = remember { mutableStateOf(false) }; var dialog by dialogState
    // Start of the catalog page to request. A value of 0 means the next result replaces
    // `accumulated` instead of being appended to it.
    var offset by remember(kind) { mutableIntStateOf(0) }
    var accumulated by remember(kind) { mutableStateOf(listOf<JsonElement>()) }
    // Only intercepts back while the add screen is actually shown.
    BackHandler(adding && mutationEnabled) { adding = false }
    if (adding && mutationEnabled) { FamAddMedia(vm, bulkEnabled, notice, if (kind == "music") MediaDownloadSection.MUSIC else MediaDownloadSection.BOOKS, { adding = false }); return }
    // Looks the open item up in the loaded rows. If it is absent, for example after `accumulated`
    // was cleared or when only the saveable `openId` survived a restore, a stub holding just the
    // id and a generic title is used, so the detail load can still run.
    val selected = openId?.let { id -> accumulated.firstOrNull { str(it, "id") == id } ?: jb("id" to id, "title" to fc(context, if (kind == "music") "music" else "books")) }
    // When import finishes, the screen returns to the first page of "mine" and reloads, so the new
    // item can appear.
    if (importing) { FamAudioImport(vm, kind, notice) { importing = false; libraryScope = "mine"; offset = 0; revision += 1 }; return }
    val load = remote(listOf(kind, libraryScope, offset, revision)) { vm.service.requestJson("GET", "/api/audio/$kind/catalog?offset=$offset&scope=$libraryScope") }
    // Append further pages to what is already loaded, dropping duplicate ids.
    LaunchedEffect(load.value) { if (!load.loading && load.error == null) { val fresh = rows(load.value); val base = if (offset == 0) fresh else accumulated.map { old -> fresh.firstOrNull { str(it, "id") == str(old, "id") } ?: old } + fresh; accumulated = base.distinctBy { str(it, "id") } } }
    val playlists = remote(revision) { vm.service.requestJson("GET", "/api/audio/playlists") }
    // Yields `JsonNull` without any request when nothing is open.
    val detail = remote(openId to revision) { selected?.let { vm.service.requestJson("GET", "/api/audio/$kind/items/${enc(str(it, "id"))}") } ?: JsonNull }
    // The URL does not depend on `openId`, but keying on it refetches playback state whenever an
    // item is opened.
    val progress = remote(openId to revision) { vm.service.requestJson("GET", "/api/audio/state") }
    // Handed to each track row. A non-null track opens the playlist picker sheet at the bottom.
    val addTrackState = remember { mutableStateOf<JsonElement?>(null) }; var addTrack by addTrackState
    // Reload every 4 seconds while an item is still indexing or a local item has no tracks yet.
    LaunchedEffect(load.value, openId, detail.value) { if (rows(load.value).any { flag(it, "indexing") || (num(it, "totalTracks") == 0.0 && flag(it, "local")) } || flag(detail.value, "indexing")) { delay(4000); revision += 1 } }
    // While a share request is in flight, tapping outside the dialog or pressing back does not
    // close it.
    if (sharing) AlertDialog(
        { if (!shareBusy) sharing = false },
        { FamAudioShareConfirm(scope, vm, kind, remember(openId) { mutableStateOf(openId.orEmpty()) }, detail, notice, context, shareBusyState, shareRequestState, sharingState, shareErrorState)() },
        dismissButton = { TextButton({ sharing = false }, enabled = !shareBusy) { Text(fc("cancel")) } },
        title = { Text(fc("share")) },
        text = { Column { Text(str(detail.value, "title"), style = FcType.title); Text(fc("audio_share_help")); shareError?.let { Text(it, color = p().danger) } } },
    )
    Column(Modifier.fillMaxSize()) {
        if (selected != null) TextButton({ openId = null }) { Text(fc("back")) }
        val name = str(detail.value, "title").ifBlank { selected?.let { str(it, "title") } ?: fc(if (kind == "music") "music" else "books") }
        PageHeading(name, if (selected == null) null else str(detail.value, "artist"))
        // Sharing is offered only for the user's own local items.
        if (selected != null && str(detail.value, "scope") == "mine" && flag(detail.value, "local")) Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            // Enabled only when the item has tracks, is not indexing and reports zero failed
            // tracks. Opening the dialog clears the previous error.
            OutlinedButton({ sharing = true; shareError = null; shareRequestId = UUID.randomUUID().toString() }, Modifier.testTag("audio:share"), enabled = rows(detail.value, "tracks").isNotEmpty() && !flag(detail.value, "indexing") && num(detail.value, "failedTracks") == 0.0) { Text(fc("share")) }
        }
        if (selected == null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching scope clears the loaded rows and restarts at offset 0, so rows from
                // the other scope are never mixed in while the new page loads.
                FilterChip(libraryScope == "mine", { libraryScope = "mine"; offset = 0; accumulated = emptyList(); revision += 1 }, { Text(fc("mine")) }, Modifier.testTag("audio:mine"))
                FilterChip(libraryScope == "family", { libraryScope = "family"; offset = 0; accumulated = emptyList(); revision += 1 }, { Text(fc("family")) }, Modifier.testTag("audio:family"))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (mutationEnabled) Button({ adding = true }, Modifier.testTag("audio:download")) { Text(fc(if (kind == "music") "download_find_music" else "download_find_books")) }
                OutlinedButton({ importing = true }, Modifier.testTag("audio:add")) { Text(fc(if (kind == "music") "audio_add_music" else "audio_add_book")) }
                // Resetting the offset to 0 makes the reload replace the merged list instead of
                // appending to it.
                IconButton({ offset = 0; revision += 1 }) { Icon(Icons.Default.Refresh, null) }
            }
            // The error message comes from the catalog response body and is shown even when rows
            // are present.
            val error = str(load.value, "serviceError")
            if (error.isNotBlank()) Text(error, Modifier.padding(horizontal = 20.dp), color = p().danger)
            SearchField(query, { query = it })
            // The playlist toggle exists only for music. For books `selecting` keeps its false
            // default, so the playlist branch below is never reached.
            if (kind == "music") Row(Modifier.padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!selecting, { selecting = false }, { Text(fc("library")) })
                FilterChip(selecting, { selecting = true }, { Text(fc("playlists")) })
                TextButton({ dialog = true }) { Text(fc("add_playlist")) }
            }
        }
        when {
            // Branch order matters: an open item wins over the playlist view, which wins over the
            // catalog states. Retrying a failed detail load closes the item and reloads.
            selected != null && (detail.loading || detail.error != null) -> BusyOrError(detail) { openId = null; revision += 1 }
            // The bottom padding adds the shared bottom chrome inset so the last row is not hidden
            // beneath it.
            selected != null -> LazyColumn(contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item("header") { Column { Text(str(detail.value, "title"), style = FcType.title); Text(str(detail.value, "artist"), color = p().muted) } }
                // Play or resume, then saving an album to the phone or a book's ebook, then the
                // tracks: a tap plays from that track, "Add" puts it on a playlist.
                item("play") { with(vm) { FamAudioDetailItem(detail, kind, scope, progress) } }
                if (kind == "music") item("save") { with(vm) { FamAudioSaveAlbumItem(detail.value) } }
                (obj(detail.value)["ebook"] as? JsonObject)?.let { ebook -> item("ebook") { with(vm) { FamAudioEbookItem(detail, "${str(detail.value, "title")}.${str(ebook, "type")}", ebook) } } }
                val tracks = rows(detail.value, "tracks")
                // Each row receives `addTrackState`, so tapping Add on a row opens the sheet at
                // the bottom of the screen.
                items(tracks.size) { index -> FamAudioRowContent(tracks, scope, vm, kind, detail, addTrackState).invoke(this, index) }
            }
            // Playlists are keyed by their id so rows keep their identity across reloads.
            selecting -> LazyColumn(contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(14.dp)) { val lists = rows(playlists.value); items(lists.size, key = { str(lists[it], "id") }) { index -> FamAudioPanelItem(lists, scope, vm, context, notice).invoke(this, index) } }
            // The busy or error view replaces the grid only while nothing is loaded. Once rows
            // exist, a later page loads behind the grid, whose show-more button stays visible but
            // disabled.
            accumulated.isEmpty() && (load.loading || load.error != null) -> BusyOrError(load) { revision += 1 }
            // The empty message depends on scope. The search filter applies only inside the grid,
            // so a query with no matches shows an empty grid rather than this text.
            accumulated.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(fc(if (libraryScope == "mine") "audio_private_empty" else "audio_family_empty"), modifier = Modifier.padding(24.dp), color = p().muted) }
            else -> LazyVerticalGrid(GridCells.Adaptive(140.dp), contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(22.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) { val shown = accumulated.filter { str(it, "title").contains(query, true) || str(it, "artist").contains(query, true) }; items(shown.size, itemContent = FamAudioItem(shown, vm, kind, openIdState)); if (num(load.value, "nextOffset") > 0.0 || load.loading) item { Button({ offset = num(load.value, "nextOffset").toInt() }, enabled = !load.loading) { Text(fc("show_more")) } } }
        }
    }
    // Playlist names are cut to 100 characters. The save button receives the name, dialog and
    // revision states, so it can close the dialog and trigger a reload.
    if (dialog) AlertDialog({ dialog = false }, { PlaylistSaveButton(scope, vm, notice, context, playlistNameState, dialogState, revisionState)() }, dismissButton = { TextButton({ dialog = false }) { Text(fc("cancel")) } }, title = { Text(fc("add_playlist")) }, text = { OutlinedTextField(playlistName, { playlistName = it.take(100) }, label = { Text(fc("name")) }) })
    // Each playlist button launches `SaveTrackJob` with the add-track and revision states.
    // Playlists with a blank title are labelled with the "mine" text.
    if (addTrack != null) ModalBottomSheet({ addTrack = null }, containerColor = p().panel) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(fc("add_playlist"), style = FcType.title); rows(playlists.value).forEach { playlist -> TextButton({ scope.launch { SaveTrackJob(playlist, detail, notice, context, addTrackState, vm, revisionState)() } }) { Text(str(playlist, "title").ifBlank { fc("mine") }) } } } }
}
