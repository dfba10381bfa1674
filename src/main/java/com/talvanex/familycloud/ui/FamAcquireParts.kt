/*
 * The small pieces the request, acquire and download screens (FamAdmin.3, FamAdmin.4,
 * FamAudioAcquire.2) draw with: the request-row look, the submit calls and the list rows.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Request rows name their colours by role; each role is one of the theme's palette colours.
internal val ink: Color @Composable get() = p.text
internal val inkMuted: Color @Composable get() = p.textSecondary
internal val inkDim: Color @Composable get() = p.muted
internal val accent: Color @Composable get() = p.accentFill
internal val accentInk: Color @Composable get() = p.accentOn
internal val chromeFill: Color @Composable get() = p.panel2

// A card on the theme's panel colour with a hairline edge; strongFill takes the deeper panel.
@Composable
internal fun Modifier.glassCard(strongFill: Boolean = false): Modifier =
    background(if (strongFill) p.panel2 else p.panel, MaterialTheme.shapes.large).border(1.dp, p.hairline, MaterialTheme.shapes.large)

// The glyph of a request row: one icon per kind, tinted by the request's status.
internal class GlyphMeta(val icon: ImageVector, private val status: String) {
    @Composable
    fun palette(): Pair<Color, Color> = when (status) {
        "declined", "rejected", "failed" -> p.danger to p.panel
        "available", "imported", "approved" -> p.success to p.panel
        else -> p.accentOn to p.accentFill
    }
}

internal fun glyphFor(request: JsonElement) = GlyphMeta(
    when (str(request, "kind")) {
        "tv" -> Icons.Rounded.Tv
        "music" -> Icons.Rounded.Audiotrack
        "audiobook" -> Icons.Rounded.Book
        else -> Icons.Rounded.Movie
    },
    str(request, "status"),
)

// The status word of a request ("pending", "declined", ...) in a small pill.
@Composable
internal fun StatusChip(status: String) {
    if (status.isBlank()) return
    Text(
        fc("request_status_$status"),
        Modifier.background(p.selection, CircleShape).padding(horizontal = 9.dp, vertical = 2.dp),
        color = p.text,
        style = FcType.meta,
    )
}

// What a failed call tells the user: the server's own message, else the network note.
internal fun userSafe(context: Context, error: Throwable): String =
    if (error is ApiException) error.message ?: fc(context, "network_error") else fc(context, "network_error")

// ── FamAcquire (FamAdmin.4) ─────────────────────────────────────────

internal fun setFamAcquireBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

@Composable internal fun pendingButtonLabel() = Text(fc("requests"))

@Composable internal fun acquireButtonLabel() = Text(fc("verify"))

// Resubmits a request whose hand-off to the acquisition service is still pending.
internal fun submitPending(scope: CoroutineScope, busy: MutableState<Boolean>, done: () -> Unit, notice: (String) -> Unit, context: Context, vm: AppViewModel, request: JsonElement) {
    // Set before launching, so a second tap on this frame finds the button disabled.
    setFamAcquireBusy(busy, true)
    scope.launch { famAcquireTorrentTask(done, notice, context, vm, request, busy) }
}

internal suspend fun famAcquireTorrentTask(done: () -> Unit, onError: (String) -> Unit, context: Context, model: AppViewModel, torrent: JsonElement, busy: MutableState<Boolean>) =
    FamAcquireVerify(done, onError, context, model, torrent, busy)()

@Suppress("LongParameterList")
internal fun submitAcquire(
    scope: CoroutineScope, busy: MutableState<Boolean>, onResult: ((JsonElement) -> Unit)?, done: () -> Unit, pending: Boolean,
    notice: (String) -> Unit, context: Context, vm: AppViewModel, request: JsonElement, provider: MutableState<String>,
    profile: MutableLongState, root: MutableLongState, search: MutableState<Boolean>, future: MutableState<Boolean>,
    seasons: MutableState<Set<Int>>, kind: String, resolved: MutableState<Boolean>,
) {
    setFamAcquireBusy(busy, true)
    scope.launch {
        famAcquireMagnetTask(notice, done, pending, { onResult?.invoke(it) }, context, vm, request, provider, profile, root, seasons, search, future, kind, resolved, busy)
    }
}

/**
 * Hands one title to the acquisition service: the chosen match, quality profile and root, for a
 * series also its seasons and whether later seasons follow. From the Add flow ([pending]) the
 * title is then resolved and the screen shows its help; from a request the request is done.
 */
@Suppress("LongParameterList")
internal suspend fun famAcquireMagnetTask(
    onError: (String) -> Unit, done: () -> Unit, pending: Boolean, onResult: (JsonElement) -> Unit, context: Context,
    model: AppViewModel, request: JsonElement, provider: MutableState<String>, profile: MutableLongState, root: MutableLongState,
    seasons: MutableState<Set<Int>>, search: MutableState<Boolean>, future: MutableState<Boolean>, kind: String,
    resolved: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
    try {
        val body = jb(
            "providerId" to provider.value, "profileId" to profile.longValue, "rootId" to root.longValue,
            "search" to search.value, "monitorFuture" to future.value,
            "seasons" to JsonArray(seasons.value.sorted().map { JsonPrimitive(it) }),
            "requestId" to str(request, "id").ifBlank { null },
        )
        val result = offMain { model.service.requestJson("POST", "/api/admin/media/acquisition/$kind", body) }
        RequestRevision.changed()
        onResult(result)
        if (pending) resolved.value = true else done()
    } catch (e: Exception) {
        onError(e.message ?: fc(context, "network_error"))
    } finally {
        setFamAcquireBusy(busy, false)
    }
}

// ── FamAudioAcquire (FamAudioAcquire.2) ─────────────────────────────

@Composable
internal fun acquireHeader(item: JsonElement, vm: AppViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(str(item, "title"), style = FcType.title)
        // Blank parts are dropped, so an artist-less album shows just its year.
        Text(listOf(str(item, "subtitle"), str(item, "year")).filter(String::isNotBlank).joinToString(" · "), style = FcType.meta, color = p.textSecondary)
        if (str(item, "overview").isNotBlank()) Text(str(item, "overview"), style = FcType.body, maxLines = 4)
    }
}

@Composable
internal fun acquireRefreshRow(options: Remote, onRefresh: () -> Unit) {
    if (options.loading || options.error != null) BusyOrError(options, onRefresh)
    else TextButton(onRefresh) { Text(fc("refresh")) }
}

@Composable
internal fun acquireProfileField(options: Remote, selected: Long, onSelect: (Long) -> Unit) =
    optionChips(fc("quality"), rows(options.value, "profiles"), selected, onSelect)

@Composable
internal fun acquireRootField(discography: Boolean, options: Remote, selected: Long, onSelect: (Long) -> Unit) =
    optionChips(fc(if (discography) "download_discography" else "root"), rows(options.value, "roots"), selected, onSelect)

// One chip per option, labelled by its name (or its path, else its id).
@Composable
private fun optionChips(label: String, options: List<JsonElement>, selected: Long, onSelect: (Long) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = FcType.item)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            options.forEach { option ->
                val id = num(option, "id").toLong()
                FilterChip(selected = selected == id, onClick = { onSelect(id) }, label = {
                    Text(str(option, "name").ifBlank { str(option, "path") }.ifBlank { id.toString() })
                })
            }
        }
    }
}

@Composable
internal fun acquireReleaseSearch(releases: Remote, searched: Boolean, query: String, submitting: Boolean, onQuery: (String) -> Unit, onSearch: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), singleLine = true, enabled = !submitting)
        TextButton(onSearch, enabled = !submitting && !(searched && releases.loading)) { Text(fc("search")) }
    }
}

@Composable
internal fun acquireReleaseError(releases: Remote, onRetry: () -> Unit) = BusyOrError(releases, onRetry)

@Composable
internal fun LazyItemScope.noReleasesNotice() = NoReleasesItemLambda(this)

// A release option row (DownloadReleaseItem); picking it puts its token into the query the submit
// sends.
@Composable
internal fun LazyItemScope.releaseRow(result: JsonElement, query: String, onSelect: (String) -> Unit) {
    val token = object : MutableState<Any?> {
        override var value: Any? get() = query; set(v) = onSelect(v.toString())
        override fun component1() = value
        override fun component2(): (Any?) -> Unit = { value = it }
    }
    DownloadReleaseItem(listOf(result), token)(this, 0)
}

internal fun downloadReleaseAction(r: JsonElement, token: MutableState<Any?>) { token.value = str(r, "token") }

// The release's radio and facts; the token the row holds is always a string.
@Suppress("UNCHECKED_CAST")
@Composable
internal fun ColumnScope.downloadReleaseContent(r: JsonElement, token: MutableState<Any?>) = FamAudioAcquireOptionRow(r, token as MutableState<String>)

@Suppress("LongParameterList")
internal suspend fun runAudioAcquire(
    admin: Boolean, id: String, done: (JsonElement) -> Unit, music: Boolean, requestId: Long?, profile: Long, root: Long,
    token: String, vm: AppViewModel, submitted: (Boolean) -> Unit, error: (String?) -> Unit, busy: (Boolean) -> Unit,
) {
    val isSubmitted = mutableStateOf(false)
    val message = mutableStateOf("")
    val working = mutableStateOf(true)
    famAudioAcquireSubmit(vm, admin, id, music, mutableLongStateOf(profile), mutableLongStateOf(root), mutableStateOf(token), requestId, isSubmitted, working, message, done)
    submitted(isSubmitted.value); error(message.value.ifBlank { null }); busy(working.value)
}

// ── FamDownloads (FamAudioAcquire.2) ────────────────────────────────

// The title row (DownloadsTitleRow); its refresh bumps a revision, which reloads the lists.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LazyItemScope.downloadsStatus(tick: Int, onRefresh: () -> Unit) {
    val revision = remember { mutableIntStateOf(0) }
    LaunchedEffect(revision.intValue) { if (revision.intValue > 0) onRefresh() }
    DownloadsTitleRow(revision)(this)
}

@Composable internal fun videoStatus(video: Remote, onRetry: () -> Unit) = BusyOrError(video, onRetry)

@Composable internal fun emptyAudioNotice() = Text(fc("downloads_empty"), color = p.textSecondary)

@Composable internal fun noServiceItems() = Text(fc("downloads_empty"), color = p.textSecondary, style = FcType.meta)

@Composable
internal fun downloadRow(item: JsonElement, admin: Boolean, scope: CoroutineScope, vm: AppViewModel, notice: (String) -> Unit, onChanged: () -> Unit) {
    val revision = remember { mutableIntStateOf(0) }
    // FamDownloadDetails bumps its revision after an action; the list reloads then.
    LaunchedEffect(revision.intValue) { if (revision.intValue > 0) onChanged() }
    Panel { FamDownloadDetails(item, admin, scope, vm, notice, revision) }
}

internal fun FamDownloadProgress(r: JsonElement): Float = FamDownloadProgressFraction(r)()

// Asks the audio service to search for the download's release again.
internal fun requestAudioSearch(vm: AppViewModel, r: JsonElement) =
    vm.service.requestJson("POST", "/api/admin/media/audio-requests/${str(r, "audioId")}/search", jb())

// One queue entry of an acquisition service (FamSourcesItemContent, FamRecordPanel), with pause,
// resume and retry-import where allowed; an action reloads the caller's list.
@Composable
internal fun LazyItemScope.serviceRow(item: JsonElement, vm: AppViewModel, configuration: JsonElement, onChanged: () -> Unit) {
    val revision = remember { mutableIntStateOf(0) }
    LaunchedEffect(revision.intValue) { if (revision.intValue > 0) onChanged() }
    FamSourcesItemContent(listOf(item), vm, configuration, revision)(this, 0)
}

// ── FamReleases and FamQueueActions (FamRecovery.2) ─────────────────

@Composable internal fun FamQueueActionLabel(name: String) = Text(fc(name))

@Composable
internal fun FamReleasesHeader(close: () -> Unit, title: JsonElement) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(close) { Text("←") }
        Text(str(title, "title"), style = FcType.title)
    }
}

// The notice a sent command leaves when the app holds one for it (fa_<action>_sent); null otherwise.
internal fun openedSettings(context: Context, action: String): String? =
    context.resources.getIdentifier("fa_${action}_sent", "string", context.packageName).takeIf { it != 0 }?.let(context::getString)

// The video library reads the server each time it opens, so an import leaves nothing held here to
// reload: the next visit shows the new title.
internal fun AppViewModel.loadLibrary() = Unit

// ── FamSources (FamAdmin.2) ─────────────────────────────────────────

// The indexers' health above the source list (SourcesItem draws it).
@Composable
internal fun LazyItemScope.FamAdminDiagnosticsHeader(status: Remote) = with(SourcesItem(status)) { invoke() }

// One indexer source with its test button (SourceItem draws it).
@Composable
internal fun LazyItemScope.FamAdminIndexerCard(model: AppViewModel, row: JsonElement, scope: CoroutineScope) = SourceItem(listOf(row), 0, scope, model)

// One entry of a service's queue; the row's actions go to that service's kind.
@Composable
internal fun LazyItemScope.FamAdminQueueCard(model: AppViewModel, row: JsonElement, svcNoun: String, svcKey: String, kind: String, onReloadStatus: () -> Unit) =
    serviceRow(row, model, jb("kind" to kind, "key" to svcKey, "noun" to svcNoun), onReloadStatus)

@Composable internal fun SourceTestLabel(busy: Boolean) = Text(fc(if (busy) "sources_testing" else "sources_test"))

// Asks the server to try one indexer source; a failure throws with the server's message.
internal suspend fun AppViewModel.testSource(id: String): JsonElement =
    offMain { service.requestJson("POST", "/api/admin/media/acquisition/sources/${enc(id)}/test", jb()) }

// ── FamJellyfinAccess (FamAdmin.5) ──────────────────────────────────
// The video-access page draws in the "retro" vocabulary: its names map onto the theme's palette and
// type, so the page looks like the rest of the admin pages.

internal fun setFamJellyfinCount(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

internal fun JsonElement?.bool(key: String): Boolean = flag(this, key)

internal val PCGreen: Color @Composable get() = p.success
internal val PCCyan: Color @Composable get() = p.accentOn
internal val RetroFont: FontFamily get() = plexMono

// The badge tint of a service the page names ("jellyfin"); every service takes the accent.
internal class Pics {
    @Composable fun icons(name: String): Color = p.accentFill
}

@Composable internal fun Modifier.pcretroAction(tint: Color): Modifier = background(tint, CircleShape)

// A panel; a checked one is edged in the accent.
@Composable
internal fun Modifier.pcretro(checked: Boolean): Modifier =
    background(p.panel, MaterialTheme.shapes.large).border(1.dp, if (checked) p.accentOn else p.hairline, MaterialTheme.shapes.large)

// A labelled checkbox; the whole row toggles, and nothing does while [working].
@Composable
internal fun RetroCheck(label: String, checked: Boolean, working: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, enabled = !working, onValueChange = onChange), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        Checkbox(checked, null, enabled = !working)
        Text(label, style = FcType.body)
    }
}

internal fun message(error: Throwable): String = error.message ?: error.toString()

// The access rows of the same page (JellyfinItemContent, FamJellyfinAccessToggle).
internal suspend fun toggleJellyfinAccess(notice: (String) -> Unit, context: Context, vm: AppViewModel, person: JsonElement, revision: MutableIntState, busy: MutableState<Boolean>) =
    FamJellyfinAccessToggle(notice, context, vm, person, revision, busy)()

internal fun jellyfinRevision(state: MutableIntState): Int = state.intValue
internal fun setJellyfinRevision(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setJellyfinBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ── FamRequests' action row (RequestRowActions) ─────────────────────

// The admin adds a title; a member asks for one.
@Composable internal fun ReviewButtonLabel(admin: Boolean) = Text(fc(if (admin) "add_media" else "request_media"))

@Composable internal fun RefreshLabel() = Text(fc("refresh"))

// ── FamAcquireSeasonChips ───────────────────────────────────────────

internal fun famAcquireSeasons(state: MutableState<Set<Int>>): Set<Int> = state.value
internal fun setFamAcquireSeasons(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

@Composable internal fun FamAcquireSeasonLabel(number: Int, context: Context) = Text("${fc(context, "season_title")} $number")

// ── HubTilesItem ────────────────────────────────────────────────────

// A hub tile: the hub's figure chip with its caption, colour, figure and line in the tile's order.
@Composable
internal fun JobTile(modifier: Modifier, caption: String, color: Color, value: String, body: String, tag: String, onClick: () -> Unit) =
    StatChip(modifier, caption, value, body, color, tag, onClick)
