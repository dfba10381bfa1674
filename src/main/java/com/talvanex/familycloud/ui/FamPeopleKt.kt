/*
 * Builds the people screen's lazy list from remote results and caller-owned mutable UI state,
 * showing exactly one branch in priority order: a selected user's temporary password, a pending
 * user's read-only cards, the create form, a selected member's detail editors, or the browse list.
 * Click handlers here write those shared states, and the resulting recomposition switches the
 * visible branch. Server work goes through startRootAction wrapping AppViewModel calls. The browse
 * branch filters members by disabled flag and search text, and invitations by status and display
 * name.
 */
package com.talvanex.familycloud.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

// Fills the people screen's LazyColumn: the optional header, the add row, the created, pending,
// new and selected user views, and the filtered member and invitation lists.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.famPeopleLazyContent(
    header: (@Composable () -> Unit)?,
    members: Remote,
    selectedRow: JsonElement?,
    me: Remote,
    invitations: Remote,
    showForm: MutableState<Boolean>,
    selectedId: MutableState<Long?>,
    closeSelected: () -> Unit,
    selectedUser: MutableState<JsonElement?>,
    pendingUser: MutableState<JsonElement?>,
    confirmAction: MutableState<ConfirmAction?>,
    copyOnly: MutableState<UserCopy?>,
    rootContext: Context,
    startRootAction: (() -> Unit) -> Unit,
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    newUsername: MutableState<String>,
    newDisplayName: MutableState<String>,
    reloadTick: MutableIntState,
    notice: MutableState<String?>,
    searchText: MutableState<String>,
    modeName: MutableState<String>,
) {
    // The header, when given, is always the first item, and everything else follows it.
    if (header != null) item { header() }
    item {
        FamAddRow(
            label = "Add user",
            enabled = true,
            icon = { FamAddIcon(it, 18f) },
            onClick = {
                showForm.value = true
                selectedId.value = null
                selectedUser.value = null
                pendingUser.value = null
                confirmAction.value = null
                copyOnly.value = null
                closeSelected()
            },
        )
    }
    // Read once into a local so the later else-if branch can smart-cast it to non-null, which a
    // state property read does not allow.
    val pending = pendingUser.value
    // Branch order sets priority: selectedUser, then pendingUser, then showForm, then selectedId,
    // then the browse list.
    if (selectedUser.value != null) {
        item {
            // The item body runs after this check, so the state is read again; if it was cleared
            // in between, the item renders nothing.
            val user = selectedUser.value ?: return@item
            FamCard {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(120.dp)) { Text("Temporary password", color = FamMuted, style = FamMicro) }
                    Text(str(user, "temporaryPassword"), modifier = Modifier.weight(1f), color = FamText, style = FamMicro)
                    // Copies the same temporaryPassword string to the system clipboard through
                    // rootContext.
                    FamIconButton(Icons.Default.ContentCopy, "Copy password") {
                        (rootContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Temporary password", str(user, "temporaryPassword")))
                    }
                }
            }
        }
    } else if (pending != null) {
        item {
            FamCard {
                Column(Modifier.padding(22.dp)) {
                    Text(str(pending, "displayName"), color = FamText, fontWeight = FontWeight.SemiBold)
                    Text("@${str(pending, "username")}", color = FamMuted)
                    // Underscores become spaces and the first letter is capitalised, e.g.
                    // "read_only" becomes "Read only".
                    Text(
                        str(pending, "role").replace('_', ' ').replaceFirstChar { it.uppercase() },
                        color = FamMuted,
                        style = FamMicro,
                    )
                }
            }
        }
        item {
            FamCard {
                Column(Modifier.padding(22.dp)) {
                    // Both onChange handlers ignore input, so these fields always show the pending
                    // user's stored values.
                    FamField(label = "Display name", value = str(pending, "displayName"), onFocused = {}, onChange = {})
                    FamField(label = "Username", value = str(pending, "username"), onFocused = {}, onChange = {})
                }
            }
        }
    } else if (showForm.value) {
        item {
            FamCard {
                Column(Modifier.padding(22.dp)) {
                    // Typed text goes straight into caller-held state, which the create action
                    // reads when clicked.
                    FamField(label = "Display name", value = newDisplayName.value, onFocused = {}, onChange = { value -> newDisplayName.value = value })
                    FamField(label = "Username", value = newUsername.value, onFocused = {}, onChange = { value -> newUsername.value = value })
                    // Disabled while busy is true, so a second create cannot be started during a
                    // running action.
                    FamAddRow(
                        label = "Create user",
                        enabled = !busy.value,
                        icon = { FamAddIcon(it, 18f) },
                        onClick = {
                            focusManager.clearFocus()
                            keyboard?.hide()
                            startRootAction { vm.createUser(newUsername.value, newDisplayName.value) }
                        },
                    )
                }
            }
        }
    } else if (selectedId.value != null) {
        // Detail items appear only after members loaded without error; if selectedRow is still
        // null then, this branch adds no items at all.
        if (!members.loading && members.error == null) {
            if (selectedRow != null) {
                val userId = num(selectedRow, "id").toLong()
                // Treated as the signed-in user while the session is still loading or failed.
                val isCurrentUser = me.loading || me.error != null ||
                    str(selectedRow, "username") == str(me.value, "username")
                // The profile, access and summary items use the same row and userId, and only the
                // summary editor receives isCurrentUser.
                item { FamUserProfile(row = selectedRow) }
                item {
                    FamUserAccessSection(
                        viewModel = vm,
                        row = selectedRow,
                        userId = userId,
                        busy = busy,
                        startRootAction = startRootAction,
                    )
                }
                item {
                    FamUserSummaryEditor(
                        viewModel = vm,
                        row = selectedRow,
                        userId = userId,
                        isCurrentUser = isCurrentUser,
                        busy = busy,
                        notice = notice,
                        startRootAction = startRootAction,
                    )
                }
                // The danger zone is hidden for the signed-in user, and also while me is loading
                // or failed, because isCurrentUser is then true.
                if (!isCurrentUser) {
                    // Its completion callback clears selectedId and calls closeSelected, which
                    // returns the screen to the browse list.
                    item { FamUserDangerZoneEditor(vm, selectedRow, startRootAction = startRootAction) { selectedId.value = null; closeSelected() } }
                }
            }
        } else {
            // Shows the members loading or error state in place of the detail items.
            item { FamCard { CompactRemoteLabel(members) } }
        }
    } else {
        item {
            FamCardTitle(
                onRefresh = { reloadTick.intValue++ },
                icon = {
                    Icon(
                        Icons.Default.People,
                        null,
                        tint = FamGreen,
                        modifier = Modifier.size(18.dp),
                    )
                },
            ) { Text("People") }
        }
        item {
            FamField(
                label = "Search",
                value = searchText.value,
                onFocused = {},
                onChange = { value -> searchText.value = value },
            )
        }
        item {
            FamSettingsDivider()
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // "Users" counts as selected for any mode other than "invitations" or "blocked",
                // so an empty or unknown modeName behaves as the users view.
                FamToggleChip("Users", modeName.value != "invitations" && modeName.value != "blocked") {
                    modeName.value = "users"
                }
                FamToggleChip("Invitations", modeName.value == "invitations") {
                    modeName.value = "invitations"
                }
                FamToggleChip("Blocked users", modeName.value == "blocked") {
                    modeName.value = "blocked"
                }
            }
        }
        // The status label sits above the list, while rows from members.value are still rendered
        // below it.
        if (members.loading || members.error != null) item { FamCard { ListLoadingRemoteLabel(members) } }
        if (modeName.value != "invitations") {
            // A row passes when its disabled flag equals blocked mode, so the users view lists
            // only enabled rows and the blocked view only disabled ones. The search is
            // case-insensitive over "displayName username", e.g. "ann b" matches display name
            // "Ann" with username "bob", and an empty search matches every row.
            val visibleMembers = rows(members.value, "users").filter { row ->
                flag(row, "disabled") == (modeName.value == "blocked") &&
                    "${str(row, "displayName")} ${str(row, "username")}".contains(searchText.value, ignoreCase = true)
            }
            // The empty message appears only after a successful load, not while loading or failed.
            if (!members.loading && members.error == null && visibleMembers.isEmpty()) {
                item { FamCard { FamRemoteMessage("No users match this view.") } }
            }
            // The "member:" prefix keeps these keys apart from "invite:" keys, and ids must still
            // be unique within the list, as lazy list keys must be.
            items(visibleMembers, key = { row -> "member:${str(row, "id")}" }) { row ->
                FamMemberListRow(
                    row = row,
                    onOpen = {
                        copyOnly.value = null
                        selectedId.value = num(row, "id").toLong()
                        vm.loadUser(num(row, "id").toLong())
                    },
                )
            }
        } else {
            if (invitations.loading || invitations.error != null) item { FamCard { InviteLoadingRemoteLabel(invitations) } }
            // Accepted invitations are dropped, and the search here matches displayName only, not
            // username.
            val visibleInvitations = rows(invitations.value, "invitations").filter { str(it, "status") != "accepted" && str(it, "displayName").contains(searchText.value, ignoreCase = true) }
            // The intro is always shown in invitations mode, even when the list is empty or still
            // loading.
            item { FamInvitationIntro() }
            if (!invitations.loading && invitations.error == null && visibleInvitations.isEmpty()) {
                // As with members, the empty message appears only after invitations loaded without
                // error.
                item { FamCard { FamRemoteMessage("No invitations yet.") } }
            }
            // Each card gets the shared busy and notice states, so actions started from one
            // invitation affect the whole screen's busy flag.
            items(visibleInvitations, key = { invite -> "invite:${str(invite, "id")}" }) { invite ->
                FamInvitationCard(
                    invite = invite,
                    viewModel = vm,
                    busy = busy,
                    notice = notice,
                    startRootAction = startRootAction,
                )
            }
        }
    }
}
