/*
 * Shows the admin screen for the Jellyfin video server, plus helpers that start torrent and magnet
 * acquisition in coroutines. FamJellyfinAccess loads the server data through remote, keyed by a
 * reload token. While that load runs or after it fails, the screen shows BusyOrError. Otherwise it
 * lists a header, the server details, a download toggle for each person and an access row for each
 * person. Every change is sent as a POST and then bumps the token, so the whole list reloads. The
 * two launch helpers set the busy flag before launching, and each passes the same flag on to its
 * task.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

private fun famAcquireText(state: MutableState<String>): String =
    state.value

private fun famAcquireFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFamAcquireFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun famAcquireIds(state: MutableState<Set<Int>>): Set<Int> =
    state.value

private fun famAcquireLong(state: MutableLongState): Long =
    state.longValue

private fun famAcquireCount(state: MutableIntState): Int =
    state.intValue

/**
 * Setting busy before launch makes the flag true at once, even before the coroutine is first
 * scheduled, so a second tap can already see it.
 */
private fun famAcquireTorrent(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    done: () -> Unit,
    onError: (String) -> Unit,
    context: Context,
    model: AppViewModel,
    torrent: JsonElement,
) {
    setFamAcquireFlag(busy, true)
    scope.launch {
        famAcquireTorrentTask(done, onError, context, model, torrent, busy)
    }
}

/**
 * Takes onError before done, the reverse of famAcquireTorrent. Every argument is forwarded in the
 * order given, with busy added last.
 */
private fun famAcquireMagnet(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onError: (String) -> Unit,
    done: () -> Unit,
    option: Boolean,
    onResult: (JsonElement) -> Unit,
    context: Context,
    model: AppViewModel,
    torrent: JsonElement,
    text: MutableState<String>,
    first: MutableLongState,
    second: MutableLongState,
    selected: MutableState<Set<Int>>,
    flagA: MutableState<Boolean>,
    flagB: MutableState<Boolean>,
    name: String,
    flagC: MutableState<Boolean>,
) {
    setFamAcquireFlag(busy, true)
    scope.launch {
        famAcquireMagnetTask(
            onError, done, option, onResult, context, model, torrent,
            text, first, second, selected, flagA, flagB, name, flagC, busy,
        )
    }
}

@Composable
fun FamJellyfinAccess(
    vm: AppViewModel,
    notice: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping this token makes remote() load the data again.
    val reloadToken = remember { mutableIntStateOf(0) }
    val working = remember { mutableStateOf(false) }
    val token = famJellyfinCount(reloadToken)
    // remember(vm) keeps the same loader lambda across recompositions, so only a token change or a
    // new vm gives remote a different load.
    val load: suspend () -> JsonElement = remember(vm) { { vm.service.requestJson("GET", "/api/admin/media/jellyfin") } }
    val state = remote(token, load = load)
    if (state.loading || state.error != null) {
        // Retry adds one to the token, for example 0 to 1, and remote loads again.
        BusyOrError(state) { setFamJellyfinCount(reloadToken, famJellyfinCount(reloadToken) + 1) }
        return
    }
    LazyColumn(contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            // The colour is green only when "configured" is exactly true. A missing, false or null
            // value, or no data at all, gives cyan.
            val statusColor = if (state.value?.bool("configured") == true) PCGreen else PCCyan
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(42.dp).pcretroAction(Pics().icons("jellyfin")), contentAlignment = Alignment.Center) { Text("Jf", color = Color(0xFFFFF2FF), fontFamily = RetroFont, fontSize = 16.sp) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Jellyfin", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // If "status" is absent the text falls back to "Waiting". If there is no data
                    // at all, orEmpty shows an empty string.
                    Text(state.value?.str("status", "Waiting").orEmpty(), color = statusColor, fontFamily = RetroFont, fontSize = 16.sp)
                }
            }
        }
        // The video server's version, its libraries and the access note.
        item { with(FamJellyfinAccessItem(state)) { invoke() } }
        val users = rows(state.value, "people")
        // Keys must be unique in a LazyColumn, so two people with the same userId would break the
        // list.
        items(users, key = { it.str("userId") }) { person ->
            Column(Modifier.fillMaxWidth().pcretro(checked = true).padding(16.dp)) {
                Text(person.str("name"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                RetroCheck("Can download media", person.bool("allowDownloadVideos"), working = working.value) { enabled ->
                    scope.launch {
                        // This flag is shared by every person's checkbox, so one request in flight
                        // disables all of them until finally clears it.
                        working.value = true
                        // The list reloads only after the POST succeeds. On failure the notice
                        // shows the message and the shown data stays as it was.
                        try { vm.service.requestJson("POST", "/api/admin/media/jellyfin/download/${person.str("userId")}", jb("enabled" to enabled)); setFamJellyfinCount(reloadToken, famJellyfinCount(reloadToken) + 1) }
                        catch (exc: Throwable) { notice(message(exc)) }
                        finally { working.value = false }
                    }
                }
            }
        }
        // Who may use the video server at all: one access row a person, on the same reload token.
        items(users.size) { index -> with(JellyfinItemContent(users, scope, vm, notice, context, working, reloadToken)) { invoke(index) } }
    }
}

/**
 * Reading intValue during composition subscribes the caller, so a bump from any handler recomposes
 * the screen.
 */
private fun famJellyfinCount(state: MutableIntState): Int =
    state.intValue

private fun famJellyfinFlag(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * A write here is seen by every composition that read the same flag.
 */
private fun setFamJellyfinFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
