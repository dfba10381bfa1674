/*
 * Drives a media search screen for one section and switches between that search and its sub-views
 * for requests, downloads and acquiring a chosen result. Saved state decides which view shows. A
 * tapped result row is kept as JSON text in rawAcquireJson, an acquire outcome in importedJson,
 * and the requestsOpen and playerOpen flags pick the list views. The submitted query, the selected
 * kind and a revision counter together key the remote fetch, so changing any of them loads again.
 * The back gesture steps out of whichever sub-view is open before the screen itself is left.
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

@Composable
fun FamAddMedia(
    vm: AppViewModel,
    isParentOrAdmin: Boolean,
    notice: (String) -> Unit,
    section: MediaDownloadSection = MediaDownloadSection.VIDEOS,
    onBack: (() -> Unit)? = null,
    closeLabel: String? = null,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Keyed on section, so switching sections resets the kind to that section's first entry;
    // otherwise it survives recreation.
    var rawKind by rememberSaveable(section) { mutableStateOf(section.kinds.first().first) }
    // Falls back to the first kind when the saved one isn't offered by this section.
    val kind = rawKind.takeIf { want -> section.kinds.any { it.first == want } } ?: section.kinds.first().first
    // rawQuery tracks the text field as typed, while query only changes in search(), so typing
    // alone never starts a fetch.
    var rawQuery by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the tapped row as JSON text so it can be saved; it is parsed again on every
    // composition below.
    var rawAcquireJson by rememberSaveable { mutableStateOf<String?>(null) }
    var importedJson by rememberSaveable { mutableStateOf<String?>(null) }
    var requestsOpen by rememberSaveable { mutableStateOf(false) }
    // Uses plain remember, so bumping it forces a refetch, but it restarts at zero after
    // recreation.
    var requestRevision by remember { mutableIntStateOf(0) }
    var playerOpen by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
        var detailJson by remember { mutableStateOf<String?>(null) }
        // In a video section, a row whose kind is music or audiobook is dropped, so it never opens
        // an acquire view here.
        val acquireJson = rawAcquireJson
            ?.let { json -> Json.parseToJsonElement(json) }
            ?.takeUnless { section.video && str(it, "kind") in listOf("music", "audiobook") }
        val providerJson = importedJson
            ?.let(Json::parseToJsonElement)
        // The Triple is the fetch key: a new kind, a new submitted query or a bumped
        // requestRevision each reload. A blank query skips the network and yields JsonNull.
        // Otherwise video sections call the discover endpoint and audio sections the audio search,
        // passing kind and the enc-encoded query as parameters.
        val remote = remote(Triple(kind, query, requestRevision)) {
            if (query.isBlank()) JsonNull
            else vm.service.requestJson(
                "GET",
                (if (section.video) "/api/media/discover" else "/api/media/audio-search") +
                    "?kind=" + kind + "&q=" + enc(query),
            )
        }

        // Back is intercepted only while a sub-view or a selected row is open; on the plain search
        // view the system handles back.
        val searchOpen = playerOpen || rawAcquireJson != null || requestsOpen
        BackHandler(searchOpen) {
            // Each press closes one layer: the player first, then requests, otherwise the selected
            // row.
            when {
                playerOpen -> playerOpen = false
                requestsOpen -> requestsOpen = false
                else -> rawAcquireJson = null
            }
        }

        fun search() {
            // Needs at least two characters after trimming; " a " trims to "a" and only raises the
            // notice.
            if (rawQuery.trim().length >= 2) {
                keyboardController?.hide()
                focus.clearFocus()
                query = rawQuery.trim()
                // Clears any earlier acquire result so it doesn't sit above the fresh results.
                importedJson = null
            } else notice(fc(context, "add_min_query"))
        }

        // Views are chosen in a fixed priority: requests, player, audio acquire, video acquire,
        // then the search view.
        if(requestsOpen)
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            TextButton({ requestsOpen = false }) { Text("← ${section.title.fc()}")}
            FamRequests(vm, notice, isParentOrAdmin, section)
        }
        else if(playerOpen) Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            TextButton({ playerOpen = false }) { Text("← ${section.title.fc()}") }
            Box(Modifier.weight(1f), Alignment.TopStart) { FamDownloads(vm, isParentOrAdmin, notice, section) }
        }
        else if(acquireJson != null && !section.video)
            Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            TextButton({rawAcquireJson = null}){Text("Search")}
            Box(Modifier.weight(1f), Alignment.TopStart){
                // On completion the result is kept as importedJson, and the user lands on
                // downloads if a parent or admin, or on requests otherwise.
                FamAudioAcquire(vm, acquireJson, isParentOrAdmin, notice, {
                    importedJson = it.toString()
                    rawAcquireJson = null
                    playerOpen = isParentOrAdmin
                    if (!isParentOrAdmin) requestsOpen = true
                })
            }
        } 
        else if(acquireJson != null && isParentOrAdmin)
            Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            TextButton({rawAcquireJson = null}){Text("Search")}
            // Its callbacks close the acquire view, store an imported result as JSON text, or
            // close it and open requests.
            FamAcquire(vm, acquireJson, {rawAcquireJson = null; RequestRevision.changed()}, notice, true, {importedJson = it.toString()}) {rawAcquireJson = null; requestsOpen=true}
        }
        // A member's chosen title opens the request panel: a reason, then the request.
        else if (acquireJson != null)
            Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            TextButton({rawAcquireJson = null}){Text("Search")}
            val note = rememberSaveable(rawAcquireJson) { mutableStateOf("") }
            val sending = remember { mutableStateOf(false) }
            Text(str(acquireJson, "title"), Modifier.padding(horizontal = 22.dp), style = FcType.title)
            LazyColumn { item { ActionPanelItem(scope, vm, acquireJson, kind, str(acquireJson, "providerId"), notice, context, note, sending)(this) } }
        }
        
        else Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            if (onBack != null) TextButton(onBack) {
                Text("← ${closeLabel ?: (if (section == MediaDownloadSection.MUSIC) "music" else "books").fc()}")
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(section.title.fc(), Modifier.weight(1f), style = FcType.title)
                TextButton({playerOpen = true}){Text("My Media")}
            }
            
            OutlinedTextField(
                value = rawQuery,
                onValueChange = { rawQuery = it.take(120) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("add:query"),
                placeholder = { Text(section.hint.fc()) },
                trailingIcon = { TextButton({ search() }) { Text("→") } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                singleLine = true,
            )

            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), Arrangement.spacedBy(5.dp), Alignment.Top) {
                section.kinds.forEach { (item, title) ->
                    FilterChip(
                        selected = kind == item,
                        onClick = { rawKind = item; importedJson = null; detailJson = null },
                        label = { Text(title.fc()) },
                        modifier = Modifier.weight(1f).testTag("add:kind:$item"),
                        enabled = !busy,
                    )
                }
            }
            // The bottom padding adds the bottom chrome inset so the last row isn't hidden behind
            // it.
            LazyColumn(Modifier.weight(1f), contentPadding =PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                providerJson?.let { imported ->
                    item {
                        // Tapping the imported result dismisses it and opens downloads for parents
                        // or admins, or requests for others.
                        TextButton({
                            importedJson = null
                            if (isParentOrAdmin) playerOpen = true else requestsOpen = true
                        }) { Text(imported.toString()) }
                    }
                }
                if (query.isBlank())
                    item { Text(section.hint.fc()) }

                if (query.isNotBlank())
                    if (remote.loading || remote.error != null) item {
                        // Retrying bumps requestRevision, which changes the fetch key. The button
                        // is disabled while loading so taps can't stack, and it shows the error
                        // text or the working label.
                        TextButton({ requestRevision++ }, enabled = !remote.loading) { Text(remote.error ?: "working".fc()) }
                    }
                    else {
                        val rows = rows(remote.value)
                        // Rows are keyed by providerId, which must be unique because LazyColumn
                        // rejects duplicate keys. Tapping a row stores its JSON, which opens an
                        // acquire view.
                        if (rows.isEmpty()) item { Text("no_results".fc()) }
                        else items(rows, key = { str(it, "providerId") }) { row ->
                            TextButton({ rawAcquireJson = row.toString() }, enabled = !busy) { Text(str(row, "title")) }
                        }
                    }
            }
        }
}
