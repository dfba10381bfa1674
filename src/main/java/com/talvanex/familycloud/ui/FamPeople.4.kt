package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

@Composable
fun FamPeople(
    vm: AppViewModel,
    notice: (String) -> Unit,
    header: (@Composable () -> Unit)? = null,
    openUser: Long? = null,
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    var reload by remember { mutableIntStateOf(0) }
    // openUser seeds the selection only on first composition; later changes to it are ignored, and
    // the saved value wins after recreation.
    var selected by rememberSaveable { mutableStateOf(openUser) }
    var tab by rememberSaveable { mutableStateOf("members") }
    var query by rememberSaveable { mutableStateOf("") }
    var inviting by rememberSaveable { mutableStateOf(false) }
    var inviteName by rememberSaveable { mutableStateOf("") }
    var inviteGroups by rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The JSON panels, busy flag and error use plain remember, so they are dropped on recreation
    // while the selection and invite draft survive.
    var invitation by remember { mutableStateOf<JsonElement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmation by remember { mutableStateOf<Pair<String, JsonElement>?>(null) }
    var review by remember { mutableStateOf<JsonElement?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    // Keyed on reload, so bumping it refetches both lists together.
    val users = remote(reload) { vm.service.requestJson("GET", "/api/admin/users") }
    val invites = remote(reload) { vm.service.requestJson("GET", "/api/admin/invitations") }
    // Keyed on Unit, so a reload bump never refetches the current account.
    val me = remote(Unit) { vm.service.requestJson("GET", "/api/me") }

    // Closes the innermost open panel; leaves the screen when nothing is open.
    fun back() {
        // Back is ignored while a request runs, so no panel closes under it.
        if (busy) return
        error = null
        when {
            review != null -> review = null
            invitation != null -> invitation = null
            inviting -> inviting = false
            selected != null -> selected = null
            else -> onBack?.invoke()
        }
    }

    // Enabled only while a panel is open; with nothing open, system back goes to the host rather
    // than through back().
    BackHandler(selected != null || inviting || invitation != null || review != null) { back() }
    // Null while users are still loading or when the selected id is not in the list; the member or
    // invitation list then shows, though selected stays set.
    val selectedUser = rows(users.value, "users").firstOrNull { num(it, "id").toLong() == selected }
    val listPosition = rememberLazyListState()
    val detailPosition = rememberLazyListState()
    val reviewPosition = rememberLazyListState()
    val invitationPosition = rememberLazyListState()
    // Each new selection opens the detail panel at the top.
    LaunchedEffect(selected) {
        if (selected != null) {
            detailPosition.scrollToItem(0)
        }
    }
    // Keyed on the token, so only a different review rescrolls, not a re-fetch of the same one.
    LaunchedEffect(review?.let { str(it, "token") }) {
        if (review != null) {
            reviewPosition.scrollToItem(0)
        }
    }
    // Rescrolls when the invite form opens or closes, and when a different invitation replaces the
    // shown one.
    LaunchedEffect(inviting, invitation?.let { str(it, "id") }) {
        invitationPosition.scrollToItem(0)
    }
    // Each panel keeps its own scroll position.
    val listState = when {
        review != null -> reviewPosition
        invitation != null || inviting -> invitationPosition
        selected != null -> detailPosition
        else -> listPosition
    }
    Column(modifier = Modifier.fillMaxSize()) {
        error?.let { message ->
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("people:error"),
                color = p.panel2,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(message, modifier = Modifier.weight(1f), color = p.danger)
                    TextButton(onClick = { error = null }) { Text(fc("dismiss")) }
                }
            }
        }
        // imePadding keeps fields above the keyboard; the bottom inset clears the app's bottom
        // chrome.
        LazyColumn(
            modifier = Modifier.weight(1f).imePadding(),
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 16.dp + LocalBottomChromeInset.current,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A stable key keeps the header's state when the items below it change.
            header?.let { slot -> item("header") { slot() } }
            val person = selectedUser
            if (person != null) {
                item("detail") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(str(person, "displayName"))
                        Text(str(person, "username"))
                        Row {
                            TextButton(enabled = !busy, onClick = { confirmation = "role" to person }) {
                                Text(fc("people_role"))
                            }
                            TextButton(enabled = !busy, onClick = { confirmation = "sign-out" to person }) {
                                Text(fc("people_signout"))
                            }
                            TextButton(enabled = !busy, onClick = { confirmation = "disable" to person }) {
                                Text(fc("people_block"))
                            }
                        }
                    }
                }
            } else if (tab == "members") {
                items(rows(users.value, "users")) { user ->
                    TextButton(onClick = { selected = num(user, "id").toLong() }) {
                        Text(str(user, "displayName"))
                    }
                }
            } else {
                items(rows(invites.value, "invitations")) { invite ->
                    TextButton(enabled = !busy, onClick = { confirmation = "invite-revoke" to invite }) {
                        Text(str(invite, "displayName"))
                    }
                }
            }
        }
    }
    // Tapping outside or pressing back cannot close the dialog while busy.
    confirmation?.let { (kind, person) ->
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    confirmation = null
                }
            },
            confirmButton = {
                TextButton(enabled = !busy, onClick = { confirmation = null }) { Text(fc("people_confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }) { Text(fc("cancel")) }
            },
            title = { Text(str(person, "displayName")) },
            text = {
                val help = when (kind) {
                    "role" -> if (flag(person, "isAdmin")) "people_demote_help" else "people_promote_help"
                    "sign-out" -> "people_signout_help"
                    "invite-revoke" -> "people_cancel_confirm"
                    "disable" -> "people_block_help"
                    else -> "people_restore"
                }
                Text(fc(help) + "\n" + str(person, "username"))
            },
        )
    }
}
