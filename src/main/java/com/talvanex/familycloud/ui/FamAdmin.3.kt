/*
 * Renders the media-request list and the card for each request. FamRequests loads rows from the
 * admin or the per-user endpoint, keeps only the kinds that match the section, then shows exactly
 * one view. It checks, in order, the add flow, the management view, the download view, and the
 * busy or error state, and falls back to the list. Row panels open the download or management view
 * by writing into state objects held here. A local reload counter and the shared RequestRevision
 * both feed the load key. RequestRow picks its trailing controls from the admin flag, the status,
 * the acquiredId and the kind.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Media-request list (own requests, or everyone's when [admin]), optionally filtered by [section],
 * with an Add flow reusing [FamAddMedia].
 */
@Composable
fun FamRequests(
    vm: AppViewModel,
    notice: (String) -> Unit,
    admin: Boolean = true,
    section: MediaDownloadSection? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collecting the shared revision lets any RequestRevision.changed() call, such as the one
    // after an acquire completes, change the load key below.
    val revision by RequestRevision.value.collectAsState()
    // The state object is kept, not only its delegate, because RequestRowActions receives it so
    // Refresh can bump the same counter.
    val reloadState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadState
    val listPath = if (admin) "/api/admin/media/requests" else "/api/media/requests"
    // listPath depends only on admin, so remembering on vm and admin keeps the fetch lambda in
    // step with the endpoint.
    val fetch = remember(vm, admin) { suspend { vm.service.requestJson("GET", listPath) } }
    // The key pairs the revision with the reload counter, so bumping either one gives a new key
    // value.
    val remote = remote(revision to reloadKey, load = fetch)
    // The row panels write back to these: Set up (or an approval) opens the download, Open, Manage
    // and Verify the management view.
    val downloadState = remember { mutableStateOf<JsonElement?>(null) }
    var download by downloadState
    val managementState = remember { mutableStateOf<JsonElement?>(null) }
    var requestManagement by managementState
    // Example: under VIDEOS a row with kind "movie" or "tv" is kept and one with "music" is
    // dropped. With a null section every row is kept.
    val items = rows(remote.value).filter { row ->
        when (section) {
            MediaDownloadSection.VIDEOS -> str(row, "kind") in listOf("movie", "tv")
            MediaDownloadSection.MUSIC -> str(row, "kind") == "music"
            MediaDownloadSection.BOOKS -> str(row, "kind") == "audiobook"
            null -> true
        }
    }
    // rememberSaveable keeps the add flow open across configuration changes.
    val addingState = rememberSaveable { mutableStateOf(false) }
    var adding by addingState

    // The early returns set the precedence: adding wins over management, management over download,
    // and all three win over loading or error.
    if (adding) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = { adding = false }) { Text("\u2190 Back to requests") }
            FamAddMedia(vm, admin, notice)
        }
        return
    }
    requestManagement?.let { req ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = { requestManagement = null }) { Text("\u2190 Back to requests") }
            // Music and audiobook requests open the matching downloads section rather than
            // per-item management. Other kinds pass their kind and acquiredId to
            // FamMediaManagement.
            when (str(req, "kind")) {
                "music", "audiobook" -> {
                    val downloadSection = if (str(req, "kind") == "music") {
                        MediaDownloadSection.MUSIC
                    } else {
                        MediaDownloadSection.BOOKS
                    }
                    FamDownloads(vm, admin, notice, downloadSection)
                }
                else -> FamMediaManagement(vm, notice, str(req, "kind"), str(req, "acquiredId"))
            }
        }
        return
    }
    download?.let { request ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = { download = null }) { Text("\u2190 Back to requests") }
            // On completion the download view is closed first, then the revision is bumped so the
            // list reloads.
            FamAcquire(vm, request, {
                download = null
                RequestRevision.changed()
            }, notice)
        }
        return
    }
    if (remote.loading || remote.error != null) {
        // Retry bumps the local counter, which gives the load key a new value.
        BusyOrError(remote, { reloadKey++ })
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(
            start = 22.dp,
            top = 22.dp,
            end = 22.dp,
            bottom = 22.dp + LocalBottomChromeInset.current,
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Add (outside a download section) and Refresh above the rows.
        item { with(RequestRowActions(section, addingState, admin, reloadState)) { invoke() } }
        // Rows are keyed by their "id" string. LazyColumn requires these keys to be unique across
        // the list.
        items(items.size, key = { str(items[it], "id") }) { index ->
            FamRequestItemContent(items, admin, scope, vm, managementState, notice, context, downloadState)(this, index)
        }
    }
}

/**
 * Trailing controls are chosen in order. If showManagement is set, only Manage is shown. An admin
 * viewing a "requested" row with an empty acquiredId gets Approve (not for music or audiobook), a
 * download button and Reject. A non-admin in that same case gets Cancel, which sends "delete".
 * Every other case shows a chevron.
 */
@Composable
private fun RequestRow(
    request: JsonElement,
    admin: Boolean,
    showManagement: Boolean,
    onDownload: () -> Unit,
    onAction: (String) -> Unit,
    onManage: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).glassCard(strongFill = true).padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        rowGlyph(glyphFor(request))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A missing or empty title both show "Untitled".
            Text(str(request, "title")?.ifEmpty { "Untitled" } ?: "Untitled", color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Example: kind "movie", an empty year and provider "x" give "movie · x". If all three
            // are empty, the line reads "Media request".
            Text(listOf(str(request, "kind"), str(request, "year"), str(request, "provider")).filter { it.isNotEmpty() }.joinToString(" \u00b7 ").ifEmpty { "Media request" }, color = inkMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            StatusChip(str(request, "status") ?: "")
        }
        if (showManagement) {
            Button(onClick = onManage, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentInk), contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 15.dp, vertical = 7.dp)) {
                Text("Manage", fontWeight = FontWeight.SemiBold)
            }
            // Returning from the Row lambda skips the status-based buttons below.
            return@Row
        }
        // Example: an admin viewing a "requested" music row with no acquiredId sees no Approve,
        // and the download button reads "Missing Items".
        if (admin && str(request, "status") == "requested" && str(request, "acquiredId").isEmpty()) {
            if (str(request, "kind") != "music" && str(request, "kind") != "audiobook") {
                Button(onClick = { onAction("approve") }, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = chromeFill, contentColor = accent), contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 15.dp, vertical = 7.dp)) {
                    Text("Approve", fontWeight = FontWeight.SemiBold)
                }
            }
            Button(onClick = onDownload, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentInk), contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 15.dp, vertical = 7.dp)) {
                Text(if (str(request, "kind") == "music" || str(request, "kind") == "audiobook") "Missing Items" else "Download", fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = { onAction("reject") }) { Text("Reject", color = Color(0xFFFF5252), fontWeight = FontWeight.SemiBold) }
        } else if (!admin && str(request, "status") == "requested" && str(request, "acquiredId").isEmpty()) {
            TextButton(onClick = { onAction("delete") }) { Text("Cancel", color = Color(0xFFFF5252), fontWeight = FontWeight.SemiBold) }
        } else {
            Icon(Icons.Rounded.ChevronRight, null, tint = inkDim)
        }
    }
}

// Tinted circular glyph shown at the start of each request row.
@Composable
private fun rowGlyph(glyph: GlyphMeta) {
    // The palette pair is unpacked as foreground tint, then circle fill.
    val (fg, bg) = glyph.palette()
    Box(Modifier.size(44.dp).clip(CircleShape).background(bg), Alignment.Center) {
        Icon(glyph.icon, null, tint = fg, modifier = Modifier.size(22.dp))
    }
}
