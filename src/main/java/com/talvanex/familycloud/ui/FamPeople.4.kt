/*
 * Builds the admin people screen, where members are listed, inspected, edited, invited, blocked,
 * signed out and deleted. FamPeople holds the screen's state. It shows exactly one panel at a time
 * in a single LazyColumn, in this order of priority: the delete review, an issued invitation, the
 * invite form, one member's detail, or the members or invitations tab. The state holders (busy,
 * error, review, issued, inviting, selected, the revision counter and the typed name) are handed
 * to the piece composables and to the action helpers. Those pieces can then close panels, show
 * errors and change the revision that the user and invitation requests are keyed on. MemberEditor
 * turns a GiB entry into bytes before saving an allowance.
 */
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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import android.content.Context
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Admin people screen. openUser seeds the first selection, header becomes the first list item of
 * every panel, and onBack is the exit used once no panel is open.
 */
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
    // Plain remember, so the counter restarts at zero when the activity is recreated. Its value is
    // passed to the users and invitations requests as their key.
    val revision = remember { mutableIntStateOf(0) }
    var reload by revision
    // rememberSaveable without keys reads openUser only on first composition, so a later openUser
    // argument does not change the selection.
    val selectedState = rememberSaveable { mutableStateOf(openUser) }
    var selected by selectedState
    var tab by rememberSaveable { mutableStateOf("members") }
    var query by rememberSaveable { mutableStateOf("") }
    val invitingState = rememberSaveable { mutableStateOf(false) }
    var inviting by invitingState
    val inviteNameState = rememberSaveable { mutableStateOf("") }
    val inviteGroups = rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The issued invitation, busy flag, error, confirmation and review use plain remember and are
    // lost on recreation, unlike the saveable selection, tab, query and invite fields.
    val issued = remember { mutableStateOf<JsonElement?>(null) }
    var invitation by issued
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmationState = remember { mutableStateOf<Pair<String, JsonElement>?>(null) }
    var confirmation by confirmationState
    val reviewState = remember { mutableStateOf<JsonElement?>(null) }
    var review by reviewState
    // The typed name that confirms a deletion.
    val note = rememberSaveable { mutableStateOf("") }
    // Closing a member's detail returns to the list.
    val closeDetail = { selected = null }
    // Users and invitations are requested with the revision value as key, while the current user
    // is requested once with the constant Unit.
    val users = remote(reload) { vm.service.requestJson("GET", "/api/admin/users") }
    val invites = remote(reload) { vm.service.requestJson("GET", "/api/admin/invitations") }
    val me = remote(Unit) { vm.service.requestJson("GET", "/api/me") }

    // Closes the innermost open panel; leaves the screen when nothing is open.
    fun back() {
        // While a request is running, back does nothing, so the panel that request belongs to
        // stays open until it finishes.
        if (busy) return
        error = null
        // The same order as the panel priority in listState below, so back always closes whichever
        // panel is currently on screen.
        when {
            review != null -> review = null
            invitation != null -> invitation = null
            inviting -> inviting = false
            selected != null -> selected = null
            else -> onBack?.invoke()
        }
    }

    // Enabled only while some panel is open; otherwise the system back event goes to handlers
    // outside this screen.
    BackHandler(selected != null || inviting || invitation != null || review != null) { back() }
    // Matches the selection against the loaded list. If the list is not loaded yet or no longer
    // holds that id, selectedUser is null: with selected = 7 and no id 7 in the list, the tab list
    // shows even though a selection is set.
    val selectedUser = rows(users.value, "users").firstOrNull { num(it, "id").toLong() == selected }
    val listPosition = rememberLazyListState()
    val detailPosition = rememberLazyListState()
    val reviewPosition = rememberLazyListState()
    val invitationPosition = rememberLazyListState()
    // Each newly selected member's detail starts at the top rather than at the previous member's
    // scroll offset.
    LaunchedEffect(selected) {
        if (selected != null) {
            detailPosition.scrollToItem(0)
        }
    }
    // Keyed on the review's token, so a fresh review scrolls to the top but recomposing the same
    // review does not.
    LaunchedEffect(review?.let { str(it, "token") }) {
        if (review != null) {
            reviewPosition.scrollToItem(0)
        }
    }
    // Runs on first composition and whenever the form opens or closes or a different invitation is
    // issued.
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
        // weight(1f) gives the list whatever height the error banner leaves. The bottom padding
        // adds the shared bottom chrome inset so the last item is not hidden under it.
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
            // The caller's header stays above whichever panel is showing.
            header?.let { slot -> item("header") { slot() } }
            val person = selectedUser
            // Falls back to 0L when no member is resolved; every branch that passes id runs only
            // when person is non-null.
            val id = person?.let { num(it, "id").toLong() } ?: 0L
            // Delegated vars cannot be smart-cast, so the review and invitation are copied into
            // locals that the item lambdas can use as non-null.
            val review0 = review
            val invitation0 = invitation
            // The review also needs the member row; if that member has dropped out of the list,
            // the review is not shown and a later branch renders.
            if (review0 != null && person != null) {
                // The review names what goes; the member's name, typed again, confirms it.
                item("review") {
                    Panel(Modifier.testTag("delete:sheet")) {
                        Text(fc("people_delete_confirm"), style = FcType.title, color = p.danger)
                        Text(fc("people_delete_removes"), style = FcType.meta)
                        Text("${str(review0, "displayName")} (${str(review0, "username")}) · ${vm.formatSize(num(review0, "usageBytes").toLong())}")
                        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth().testTag("delete:name"), label = { Text(fc("name")) }, singleLine = true)
                        Row {
                            TextButton({ review = null }, enabled = !busy) { Text(fc("people_delete_cancel")) }
                            // Enabled only when the trimmed typed name equals displayName exactly:
                            // for "Ana", typing " Ana " passes and "ana" does not. The request
                            // carries the review's token and the trimmed name, with deleting =
                            // true.
                            TextButton(
                                { action(scope, busyState, errorState, focusManager, keyboard, closeDetail, notice, context, vm, reviewState, note, issued, invitingState, inviteNameState, inviteGroups, selectedState, revision, "/api/admin/users/delete", jb("userId" to id, "token" to str(review0, "token"), "confirmName" to note.value.trim()), deleting = true) },
                                Modifier.testTag("delete:confirm"),
                                enabled = !busy && note.value.trim() == str(person, "displayName"),
                            ) { Text(fc("people_delete_button"), color = p.danger) }
                        }
                    }
                }
            } else if (invitation0 != null) {
                // The issued invitation: the code the new member enters with this server's address.
                item("issued") {
                    Panel(Modifier.testTag("invite:issued")) {
                        Text(fc("invite_link"), style = FcType.title)
                        Text(str(invitation0, "displayName"))
                        Text(str(invitation0, "code"), style = FcType.title, modifier = Modifier.testTag("invite:code"))
                        Text(vm.service.baseUrl, style = FcType.meta, color = p.textSecondary)
                        Text(fc("invite_link_note"), style = FcType.meta, color = p.textSecondary)
                        TextButton({ invitation = null }) { Text(fc("dismiss")) }
                    }
                }
            } else if (inviting) {
                item("invite") { with(InviteItem(inviteNameState, inviteGroups, scope, vm, focusManager, keyboard, note, invitingState, selectedState, closeDetail, notice, context, busyState, errorState, reviewState, issued, revision)) { invoke() } }
            } else if (person != null) {
                // Compares the member's username with the signed-in account's username; when they
                // match, the delete item is left out below.
                val self = str(person, "username") == str(me.value, "username")
                item("detail") {
                    FamPeopleDetailItem(person, scope, vm, focusManager, keyboard, note, invitingState, inviteNameState, inviteGroups, selectedState, closeDetail, notice, context, id, self, busyState, errorState, reviewState, issued, revision, confirmationState)
                }
                item("editor") {
                    with(FamPeopleMemberEditorItem(vm, person, scope, focusManager, keyboard, note, invitingState, inviteNameState, inviteGroups, selectedState, closeDetail, notice, context, id, busyState, errorState, reviewState, issued, revision)) { invoke() }
                }
                if (!self) item("delete") {
                    FamPeopleDeleteItem(person, scope, vm, focusManager, keyboard, note, invitingState, inviteNameState, inviteGroups, selectedState, closeDetail, notice, context, id, busyState, errorState, reviewState, issued, revision)
                }
            } else if (tab == "members") {
                item("tabs") { PeopleTabs(tab, { tab = it }, invitingState, revision) }
                items(rows(users.value, "users")) { user ->
                    PersonRow(vm, user) { selected = num(user, "id").toLong() }
                }
            } else {
                item("tabs") { PeopleTabs(tab, { tab = it }, invitingState, revision) }
                // The empty message appears only after invitations finish loading, not while they
                // are still loading.
                if (!invites.loading && rows(invites.value, "invitations").isEmpty()) item { Text(fc("people_invite_empty")) }
                items(rows(invites.value, "invitations")) { invite ->
                    TextButton(enabled = !busy, onClick = { confirmation = "invite-revoke" to invite }) {
                        Text(str(invite, "displayName"))
                    }
                }
            }
        }
    }
    // The dialog ignores outside dismissal while a request runs. The confirm button comes from
    // FamPeopleActionButton for the same kind.
    confirmation?.let { (kind, person) ->
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    confirmation = null
                }
            },
            confirmButton = {
                FamPeopleActionButton(kind, scope, vm, focusManager, keyboard, note, invitingState, inviteNameState, inviteGroups, selectedState, closeDetail, notice, context, person, busyState, confirmationState, errorState, reviewState, issued, revision)()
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

/** Members or invitations, and the invite button (FamPeopleInviteActions). */
@Composable
private fun PeopleTabs(tab: String, select: (String) -> Unit, inviting: androidx.compose.runtime.MutableState<Boolean>, revision: androidx.compose.runtime.MutableIntState) {
    // Each tab button is disabled while its tab is current, which marks the active tab. The invite
    // actions share the inviting flag and the revision counter.
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton({ select("members") }, Modifier.testTag("people:members"), enabled = tab != "members") { Text(fc("people_members")) }
        TextButton({ select("invitations") }, Modifier.testTag("people:invitations"), enabled = tab != "invitations") { Text(fc("people_invitations")) }
        FamPeopleInviteActions(inviting, revision)
    }
}

/** The rule between the overview's sections. */
@Composable internal fun Divider() = HorizontalDivider(color = p.hairline)

// Button labels of the people screen's pieces.
internal val famPeopleButtonLabel: @Composable RowScope.() -> Unit = { Text(fc("people_confirm")) }
@Composable internal fun RowScope.inviteLabel() = Text(fc("people_add"))
@Composable internal fun RowScope.inviteCancelLabel() = Text(fc("cancel"))

/** One member's details: who it is, then access, role, block and sign-out (FamPeoplePanel). */
@Composable
internal fun ColumnScope.FamPeopleDetailPanel(
    user: JsonElement, scope: CoroutineScope, vm: AppViewModel, focus: FocusManager, keyboard: SoftwareKeyboardController?,
    deleteName: MutableState<String>, inviting: MutableState<Boolean>, inviteName: MutableState<String>,
    inviteAccess: MutableState<List<String>>, selected: MutableState<Long?>, closeDetail: () -> Unit, notice: (String) -> Unit,
    context: Context, id: Long, self: Boolean, busy: MutableState<Boolean>, error: MutableState<String?>,
    review: MutableState<JsonElement?>, issued: MutableState<JsonElement?>, revision: MutableIntState,
    confirmation: MutableState<Pair<String, JsonElement>?>,
) {
    // The member's name and username head the panel. FamPeoplePanel receives all the shared state
    // holders so its actions can update the screen.
    Text(str(user, "displayName"), style = FcType.title, modifier = Modifier.testTag("person:name"))
    Text(str(user, "username"), style = FcType.meta, color = p.textSecondary)
    FamPeoplePanel(
        context, vm, scope, id, user, self, busy, error, focus, keyboard, closeDetail, notice, review, deleteName,
        issued, inviting, inviteName, inviteAccess, selected, revision, confirmation,
    )
}

/**
 * Edits one member's display name and storage allowance. Renaming calls save(name, null) and
 * setting the allowance calls save(null, bytes), so each button changes one field.
 */
@Composable
internal fun MemberEditor(vm: AppViewModel, user: JsonElement, busy: Boolean, save: (String?, Long?) -> Unit) {
    // Keyed on id and the server's display name, so the field resets when the server value changes
    // or another member is shown.
    var name by rememberSaveable(str(user, "id"), str(user, "displayName")) { mutableStateOf(str(user, "displayName")) }
    var quota by rememberSaveable(str(user, "id"), num(user, "quotaBytes")) {
        mutableStateOf("%.2f".format(Locale.ROOT, num(user, "quotaBytes") / 1073741824.0))
    }
    var invalid by rememberSaveable { mutableStateOf(false) }
    Panel {
        OutlinedTextField(
            name, { name = it.take(80) }, Modifier.fillMaxWidth().testTag("member:name"),
            label = { Text(fc("name")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )
        // Disabled while the member is flagged as deleting or the name is blank; only the trimmed
        // name is saved.
        TextButton(
            { save(name.trim(), null) },
            enabled = !busy && !flag(user, "deleting") && name.isNotBlank(),
        ) { Text(fc("people_rename")) }

        // Usage comes first so an admin can see what the allowance refers to
        // before changing it.
        Text(fc("storage"), style = FcType.title)
        AllowanceMeter(vm, user)
        OutlinedTextField(
            quota, { quota = it; invalid = false }, Modifier.fillMaxWidth().testTag("allowance:" + str(user, "id")),
            label = { Text(fc("people_limit")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Text(fc("people_limit_help"), style = FcType.meta, color = p.textSecondary)
        if (invalid) Text(fc("people_quota_invalid"), color = p.danger)
        Button(
            {
                // The entry is in GiB; a malformed or out-of-range value is
                // flagged instead of saved.
                val entered = quota.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 && it <= 4096.0 }
                if (entered == null) {
                    invalid = true
                } else {
                    // Converts GiB to whole bytes, for example 1.5 becomes 1610612736 and 4096
                    // becomes 4398046511104.
                    save(null, (entered * 1073741824.0).toLong())
                }
            },
            enabled = !busy && !flag(user, "deleting"),
        ) {
            Text(fc("people_set_limit"))
        }
    }
}

/**
 * One label and value row: the label takes the remaining width and the value keeps its natural
 * width at the row's end.
 */
@Composable internal fun StorageFigure(label: String, value: String) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
    Text(label, style = FcType.meta, color = P.textSecondary, modifier = Modifier.weight(1f)); Text(value, style = FcType.item)
}
