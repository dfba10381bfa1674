/*
 * Renders the admin screen for tracked TV shows or movies: a kind switch, a searchable list of
 * titles fetched from the acquisition endpoint, and a detail view for one chosen title. Early
 * returns replace the list with FamAddMedia in add mode, and with FamReleases when showReleases is
 * set and a title is selected. The detail card receives this screen's own state holders for
 * releases, kind, confirmation, search error and revision, so it can open the release view, change
 * kind, raise the confirm dialog or ask for a reload. Incrementing revision is how refresh, retry,
 * closing releases and confirming a search request fresh data.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

@Composable
fun FamMediaManagement(
    vm: AppViewModel,
    notice: (String) -> Unit,
    initialKind: String = "tv",
    initialId: String? = null,
) {
    var message by rememberSaveable { mutableStateOf("") }
    val releasesState = rememberSaveable { mutableStateOf(false) }
    var showReleases by releasesState
    var addMode by rememberSaveable { mutableStateOf(false) }
    // While adding media, only the cancel button and FamAddMedia render, and the return skips all
    // state below; cancelling clears addMode to bring the list back.
    if (addMode) {
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { addMode = false }, content = ComposableSingletonsFamMediaKt.cancelLabel)
            FamAddMedia(vm, true, notice)
        }
        return
    }
    // Kind survives configuration changes through rememberSaveable, while the selection, query and
    // dialog state below use plain remember and are lost on recreation.
    val kindState = rememberSaveableState(initialKind)
    var kind by kindState
    var selected by remember { mutableStateOf<JsonElement?>(null) }
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    var query by remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf<JsonElement?>(null) }
    var confirmItem by confirmState
    var submitting by remember { mutableStateOf(false) }
    val searchErrorState = remember { mutableStateOf<String?>(null) }
    var searchError by searchErrorState
    val scope = rememberCoroutineScope()
    // The request is keyed on the kind and revision pair, so switching kind or incrementing
    // revision hands remote a new key, and kind also goes into the query string.
    val load = remote(kind to revision) { vm.service.requestJson("GET", "/api/admin/media/acquisition/titles?kind=$kind") }
    // Keep the selection in sync with reloaded rows, or open the initial title on the first load.
    LaunchedEffect(load.value) {
        // Example: with "42" selected, a reload swaps in the fresh row whose serviceId is "42", or
        // keeps the old object if that row is gone; with nothing selected and initialId "42", only
        // a load at revision 0 picks row "42", so a later refresh doesn't reopen it after the user
        // goes back.
        selected = selected?.let { old -> rows(load.value).firstOrNull { str(it, "serviceId") == str(old, "serviceId") } ?: old }
            ?: initialId?.takeIf { revision == 0 }?.let { id -> rows(load.value).firstOrNull { str(it, "serviceId") == id } }
    }
    // The release view replaces the whole screen; closing it hides the view and increments
    // revision so the list reloads, and its messages land in the header's message text.
    if (showReleases && selected != null) {
        FamReleases(
            vm,
            kind,
            selected!!,
            { showReleases = false; revision++ },
            { message = it },
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        ComposableSingletonsFamMediaKt.manageTopBar()
        TextButton(onClick = { addMode = true }, modifier = Modifier.padding(horizontal = 22.dp), content = ComposableSingletonsFamMediaKt.addMediaLabel)
            Row(Modifier.padding(horizontal = 22.dp), Arrangement.spacedBy(12.dp)) {
                listOf("tv", "movie").forEach { option ->
                    FilterChip(
                        selected = kind == option,
                        onClick = { kind = option; selected = null; query = "" },
                        label = { Text(fc(if (option == "tv") "managed_tv" else "managed_movies")) },
                    )
                }
            }
        // While loading or failed, BusyOrError takes the list's place, and its retry increments
        // revision.
        if (load.loading || load.error != null) BusyOrError(load) { revision++ } else {
            LazyColumn(
                contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                item {
                    Column {
                        // Counts all loaded rows, not the rows left after the search filter.
                        Text("${rows(load.value).size}", style = FcType.item)
                        if (message.isNotEmpty()) Text(message)
                        TextButton(onClick = { revision++ }) { Text(fc("refresh")) }
                    }
                }
                val current = selected
                if (current == null) {
                    item {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(fc("search")) },
                            singleLine = true,
                        )
                    }
                    // Case-insensitive substring match on title; an empty query keeps every row,
                    // since any string contains the empty string.
                    val visible = rows(load.value).filter { str(it, "title").contains(query, ignoreCase = true) }
                    if (visible.isEmpty()) item { Text(fc("no_media")) }
                    // Rows are keyed by serviceId, so the loaded list needs distinct serviceIds
                    // for the keys to be unique.
                    items(visible, key = { str(it, "serviceId") }) { item ->
                        TextButton(onClick = { selected = item }) { Text(str(item, "title")) }
                    }
                } else {
                    item { TextButton(onClick = { selected = null }, content = ComposableSingletonsFamMediaKt.backToTrackedLabel) }
                    // The title's card: its state, automatic and manual search, and monitoring
                    // (the seasons are its chips).
                    item { FamMediaManagementItem(current, vm, notice, releasesState, kindState, confirmState, searchErrorState, revisionState) }
                    // Downloads are read from the selected object itself, so they change only when
                    // the effect above swaps in a reloaded row.
                    val releases = rows(current, "downloads")
                    items(releases, key = { str(it, "title") }) { Text(str(it, "title")) }
                }
            }
        }
    }
    // The dialog appears whenever the card puts a title into confirmState; while submitting, both
    // buttons are disabled and dismissing from outside is ignored.
    confirmItem?.let { candidate ->
        AlertDialog(
            onDismissRequest = { if (!submitting) confirmItem = null },
            title = { Text(fc("search_confirm")) },
            text = {
                Column {
                    Text(str(candidate, "title"), style = FcType.item)
                    Text(fc("search_warning"))
                    searchError?.let { Text(it, color = p.danger) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !submitting,
                    onClick = {
                        submitting = true
                        searchError = null
                        scope.launch {
                            // Clearing searchError beforehand stops a stale error showing; the
                            // coroutine then posts the title through notice, closes the dialog,
                            // increments revision to reload and finally clears submitting.
                            notice(str(candidate, "title"))
                            confirmItem = null
                            revision++
                            submitting = false
                        }
                    },
                ) { Text(fc("search")) }
            },
            dismissButton = { TextButton(enabled = !submitting, onClick = { confirmItem = null }) { Text(fc("cancel")) } },
        )
    }
}

/**
 * Wraps a saveable String state so the kind keeps its value across configuration changes and can
 * be passed as a MutableState to the detail card.
 */
@Composable private fun rememberSaveableState(initial: String): MutableState<String> = rememberSaveable { mutableStateOf(initial) }
