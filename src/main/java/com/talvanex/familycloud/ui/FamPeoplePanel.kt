/*
 * Renders the admin controls for one account inside a column: a session count, per-feature access
 * toggles, role, block and sign-out buttons, and an invitation button. Access toggles and
 * invitations call action at once with the shared busy, error and form state. Role, block and
 * sign-out buttons only store a pending request in confirmation, so whatever reads that state
 * performs the change. Every button is disabled while busy is true.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun ColumnScope.FamPeoplePanel(
    context: Context,
    vm: AppViewModel,
    scope: CoroutineScope,
    id: Long,
    user: JsonElement,
    self: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    closeDetail: () -> Unit,
    notice: (String) -> Unit,
    review: MutableState<JsonElement?>,
    deleteName: MutableState<String>,
    issued: MutableState<JsonElement?>,
    inviting: MutableState<Boolean>,
    inviteName: MutableState<String>,
    inviteAccess: MutableState<List<String>>,
    selected: MutableState<Long?>,
    revision: MutableIntState,
    confirmation: MutableState<Pair<String, JsonElement>?>,
) {
                Text(fc("people_access"), style = FcType.title)
                // The count is converted to Int before being turned into text, so it shows as a
                // whole number.
                StorageFigure(fc("people_sessions"), num(user, "sessionCount").toInt().toString())
                // Feature toggles are only offered while the account is not being deleted and lists its access
                if (!flag(user, "deleting") && obj(user)["access"] is JsonArray) {
                    val features = rows(user, "access").map { it.jsonPrimitive.content }
                    // Each toggle change sends its own PUT carrying the user id, the feature name
                    // and the new enabled value.
                    FeatureAccessChoices(
                        features,
                        !busy.value,
                    ) { feature, enabled ->
                        action(scope, busy, error, focus, keyboard, closeDetail, notice, context, vm, review, deleteName, issued, inviting, inviteName, inviteAccess, selected, revision, "/api/admin/users/access", jb("userId" to id, "feature" to feature, "enabled" to enabled), method = "PUT")
                    }
                }
                // These buttons are hidden when self is true, so the viewed account cannot be
                // demoted, blocked or signed out from here.
                if (!self) {
                    if (!flag(user, "deleting")) {
                        // Each button stores a pair of an action key and the user; nothing is sent
                        // until the confirmation is handled elsewhere.
                        if (!flag(user, "disabled")) OutlinedButton({ confirmation.value = "role" to user }, enabled = !busy.value) { Text(if (flag(user, "isAdmin")) fc("people_demote") else fc("people_promote")) }
                        // The disabled flag picks both the key and the label, so a blocked account
                        // gets "enable" and others get "disable".
                        OutlinedButton({ confirmation.value = (if (flag(user, "disabled")) "enable" else "disable") to user }, enabled = !busy.value) { Text(if (flag(user, "disabled")) fc("people_restore") else fc("people_block")) }
                        Text(fc("people_block_help"), style = FcType.meta, color = P.textSecondary)
                        OutlinedButton({ confirmation.value = "sign-out" to user }, enabled = !busy.value) { Text(fc("people_sign_out_all")) }
                    }
                }
                // This button ignores self and deleting, and needs only a non-admin, non-disabled
                // account. A user with mustChangePassword set gets purpose "join" and the join
                // label; any other user gets "recovery".
                if (!flag(user, "isAdmin") && !flag(user, "disabled")) OutlinedButton({ action(scope, busy, error, focus, keyboard, closeDetail, notice, context, vm, review, deleteName, issued, inviting, inviteName, inviteAccess, selected, revision, "/api/admin/invitations", jb("userId" to id, "displayName" to str(user, "displayName"), "purpose" to if (flag(user, "mustChangePassword")) "join" else "recovery"), true) }, enabled = !busy.value) { Text(if (flag(user, "mustChangePassword")) fc("invite_join_existing") else fc("invite_recovery")) }
}
