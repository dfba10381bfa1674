/*
 * Builds two Compose screens for audio media: one that requests or starts the acquisition of a
 * single item, and one that lists current downloads. FamAudioAcquire picks its mode from the admin
 * flag and the item's kind. Admins acquiring music choose a profile and a root from loaded
 * options. Admins acquiring other kinds run a polled release search and pick a release token.
 * Non-admins only submit a request. FamDownloads drives its audio list and its admin-only service
 * list from one tick counter, which a timer, refresh rows and retry rows all increment.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Composable
fun FamAudioAcquire(
    vm: AppViewModel,
    item: JsonElement,
    admin: Boolean,
    notice: (String) -> Unit,
    done: (JsonElement) -> Unit,
    requestId: Long? = null,
) {
    val scope = rememberCoroutineScope()
    // These item fields pick the mode: kind "music" selects the profile and root fields, and scope
    // "discography" changes the root field and the button label.
    val providerId = str(item, "providerId")
    val music = str(item, "kind") == "music"
    val discography = str(item, "scope") == "discography"
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is saved per providerId, so once runAudioAcquire sets it the button stays disabled
    // across recreation, and a different item starts fresh.
    var submitted by rememberSaveable(providerId) { mutableStateOf(false) }
    // This counter is part of the key of both remote calls below, so incrementing it re-keys the
    // options and the release search at once.
    var reloadOptions by remember { mutableIntStateOf(0) }
    var searchReleases by rememberSaveable(providerId) { mutableStateOf(false) }
    var selectedProfile by rememberSaveable(providerId) { mutableLongStateOf(0L) }
    var selectedRoot by rememberSaveable(providerId) { mutableLongStateOf(0L) }
    var releaseQuery by rememberSaveable(providerId) { mutableStateOf("") }
    // The key is null outside admin music mode, and the block then returns JsonNull instead of
    // calling the server.
    val options = remote(if (admin && music) providerId to reloadOptions else null) {
        if (admin && music) vm.service.requestJson("GET", "/api/admin/media/audio-options") else JsonNull
    }
    val releases = remote(Triple(providerId, searchReleases, reloadOptions)) {
        // No search runs until the search action sets searchReleases. Music items and non-admins
        // always get JsonNull here.
        if (!admin || music || !searchReleases) JsonNull else {
            // Start a release search job, then poll it until it leaves the "searching" state.
            val job = vm.service.requestJson("POST", "/api/admin/media/audio-items/${enc(providerId)}/release-search", jb())
            // Polls every 700 ms, and waits once before the first poll as well.
            val id = str(job, "jobId"); delay(700); var result = vm.service.requestJson("GET", "/api/admin/media/audio-release-search/${enc(id)}")
            while (str(result, "state") == "searching") { delay(700); result = vm.service.requestJson("GET", "/api/admin/media/audio-release-search/${enc(id)}") }
            result
        }
    }
    // Preselect the first profile and root once the options are loaded.
    LaunchedEffect(options.value) {
        // Only zero selections are filled, so a saved choice survives a reload. An empty profiles
        // list leaves 0, which keeps the admin music submit disabled.
        if (selectedProfile == 0L) selectedProfile = rows(options.value, "profiles").firstOrNull()?.let { num(it, "id").toLong() } ?: 0L
        if (selectedRoot == 0L) selectedRoot = rows(options.value, "roots").firstOrNull()?.let { num(it, "id").toLong() } ?: 0L
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { acquireHeader(item, vm) }
            if (admin && music) {
                item { acquireRefreshRow(options, onRefresh = { reloadOptions += 1 }) }
                item { acquireProfileField(options, selectedProfile) { selectedProfile = it } }
                item { acquireRootField(discography, options, selectedRoot) { selectedRoot = it } }
            }
            if (admin && !music) {
                // The search callback also bumps the counter, so pressing search again reruns it
                // under a new key even when searchReleases is already true.
                item { acquireReleaseSearch(releases, searchReleases, releaseQuery, submitting, { releaseQuery = it }, { searchReleases = true; reloadOptions += 1 }) }
                if (searchReleases) {
                    // While loading or after an error only the error or retry row shows. The empty
                    // notice needs a finished load with zero rows.
                    if (releases.loading || releases.error != null) {
                        item { acquireReleaseError(releases) { reloadOptions += 1 } }
                    } else if (rows(releases.value).isEmpty()) {
                        item { noReleasesNotice() }
                    }
                    // Tapping a result copies its token into releaseQuery, which is what makes an
                    // admin non-music submit valid.
                    items(rows(releases.value), { str(it, "token") }) { result ->
                        releaseRow(result, releaseQuery) { token -> releaseQuery = token }
                    }
                    val issues = rows(releases.value, "issues")
                    // Each issue is shown by index as a plain text row.
                    items(issues.size) { PrimitiveTextItem(issues)(this, it) }
                }
            }
        }
        // The bottom padding adds LocalBottomChromeInset so the button sits above the bottom
        // chrome.
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 16.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            error?.let { Text(it, color = p.danger) }
            Text(fc(if (admin) "download_shared" else "download_request_review"), color = p.textSecondary, style = FcType.meta)
            // For example, admin music with profile 3 and root 0 gives false, while a non-admin
            // only needs no submission running or done.
            val valid = !submitting && !submitted && (!admin || if (music) selectedProfile > 0 && selectedRoot > 0 else releaseQuery.isNotBlank())
            Button({
                // Setting these before launching disables the button at the next recomposition,
                // which blocks a second tap while runAudioAcquire runs.
                submitting = true; error = null
                scope.launch {
                    runAudioAcquire(admin, providerId, done, music, requestId, selectedProfile, selectedRoot, releaseQuery, vm, { submitted = it }, { error = it }, { submitting = it })
                }
            }, Modifier.fillMaxWidth().testTag("download:submit"), enabled = valid) {
                // The label is checked in order: a non-admin request, an approval when requestId
                // is set, a discography, and otherwise a plain start.
                if (submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(fc(if (!admin) "add_request_title" else if (requestId != null) "download_approve" else if (discography) "download_discography" else "download_start"))
            }
        }
    }
}

@Composable
fun FamDownloads(vm: AppViewModel, admin: Boolean, notice: (String) -> Unit, section: MediaDownloadSection? = null) {
    // The state object is kept alongside the delegate because DownloadsBusyItem receives tickState
    // itself and can bump the tick.
    val scope = rememberCoroutineScope(); val tickState = remember { mutableIntStateOf(0) }; var tick by tickState
    // Refresh both lists every 15 seconds.
    LaunchedEffect(Unit) { while (true) { delay(15_000); tick += 1 } }
    var cachedAudio by remember { mutableStateOf<JsonElement>(JsonNull) }
    var cachedVideo by remember { mutableStateOf<JsonElement>(JsonNull) }
    // MUSIC adds "?kind=music" and BOOKS adds "?kind=audiobook". Any other section, or none,
    // queries without a filter.
    val filter = when (section) { MediaDownloadSection.MUSIC -> "?kind=music"; MediaDownloadSection.BOOKS -> "?kind=audiobook"; else -> "" }
    // A null section shows both lists; the video list still also needs admin.
    val audioSection = section == null || !section.video
    val videoSection = section == null || section.video
    val audio = remote(tick, cachedAudio) { if (audioSection) vm.service.requestJson("GET", "/api/media/audio-downloads$filter") else JsonNull }
    val video = remote(tick, cachedVideo) { if (admin && videoSection) vm.service.requestJson("GET", "/api/admin/media/acquisition/status") else JsonNull }
    val downloads = rows(audio.value)
    // Keep the last loaded values so the lists stay visible while reloading.
    LaunchedEffect(audio.value, video.value) { if (audio.value != JsonNull) cachedAudio = audio.value; if (video.value != JsonNull) cachedVideo = video.value }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { downloadsStatus(tick) { tick += 1 } }
        // The title row's refresh and this row's retry bump the same tick.
        if (audio.loading || audio.error != null) item { DownloadsBusyItem(audio, tickState)(this) }
        items(downloads, { str(it, "id") }) { item ->
            downloadRow(item, admin, scope, vm, notice) { tick += 1 }
        }
        val issues = rows(audio.value, "issues")
        items(issues.size) { PrimitiveTextItem(issues)(this, it) }
        // The empty notice appears only for a given non-video section after a finished, error-free
        // load with no rows.
        if (!audio.loading && audio.error == null && downloads.isEmpty() && section != null && !section.video) item { emptyAudioNotice() }
        if (admin && videoSection) {
            if (video.loading || video.error != null) item { videoStatus(video) { tick += 1 } }
            // Each service entry from the status response adds a heading, its items, and a
            // placeholder when it has none.
            rows(video.value, "services").forEach { configuration ->
                // The service's heading and the issues it reports.
                item { FamServiceIssues(configuration)(this) }
                // The key joins the service kind and the item id, so equal ids under two services
                // stay unique within the LazyColumn.
                items(rows(configuration), { str(configuration, "kind") + str(it, "id") }) { item ->
                    serviceRow(item, vm, configuration) { tick += 1 }
                }
                if (rows(configuration).isEmpty()) item { noServiceItems() }
            }
        }
    }
}
