/*
 * Renders one action button for a person or invitation on the admin people screen and sends the
 * matching admin request when it is clicked. The `kind` string picks the endpoint and the JSON
 * body. The shared screen state and callbacks are handed unchanged to `action`, which runs the
 * request. While `busy` is true the button is disabled.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class FamPeopleActionButton(
  private val kind: String,
  private val scope: CoroutineScope,
  private val vm: AppViewModel,
  private val focus: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val deleteName: MutableState<String>,
  private val inviting: MutableState<Boolean>,
  private val inviteName: MutableState<String>,
  private val inviteAccess: MutableState<List<String>>,
  private val selected: MutableState<Long?>,
  private val closeDetail: () -> Unit,
  private val notice: (String) -> Unit,
  private val context: Context,
  private val person: JsonElement,
  private val busy: MutableState<Boolean>,
  private val confirmation: MutableState<Pair<String, JsonElement>?>,
  private val error: MutableState<String?>,
  private val review: MutableState<JsonElement?>,
  private val issued: MutableState<JsonElement?>,
  private val revision: MutableIntState,
) {
  @Composable
  operator fun invoke() {
    val enabled = !busy.value
    // The click handler is rebuilt only when one of these keys changes. The holders left out of
    // the keys (busy, confirmation, error, review, issued, revision) are still read through
    // `.value` at click time, so they stay current.
    val performAction = remember(
      kind, scope, vm, focus, keyboard, deleteName, inviting, inviteName, inviteAccess,
      selected, closeDetail, notice, context, person,
    ) {
      {
        // Clears any pending confirmation pair before the request is built, so it is reset
        // whichever branch runs.
        confirmation.value = null
        // Revoking an invitation puts the person's `id` into the path and sends an empty body from
        // `jb()`.
        if (kind == "invite-revoke") {
          action(
            scope,
            busy,
            error,
            focus,
            keyboard,
            closeDetail,
            notice,
            context,
            vm,
            review,
            deleteName,
            issued,
            inviting,
            inviteName,
            inviteAccess,
            selected,
            revision,
            "/api/admin/invitations/" + str(person, "id") + "/revoke",
            jb(),
          )
        } else if (kind == "role") {
          // Sends the opposite of the current flag, so a person with `isAdmin` true is posted with
          // `isAdmin` false, and the reverse.
          action(
            scope,
            busy,
            error,
            focus,
            keyboard,
            closeDetail,
            notice,
            context,
            vm,
            review,
            deleteName,
            issued,
            inviting,
            inviteName,
            inviteAccess,
            selected,
            revision,
            "/api/admin/users/role",
            jb("userId" to num(person, "id").toLong(), "isAdmin" to !flag(person, "isAdmin")),
          )
        } else {
          // Any other kind is appended as-is as the last path segment, with only the numeric
          // `userId` in the body.
          action(
            scope,
            busy,
            error,
            focus,
            keyboard,
            closeDetail,
            notice,
            context,
            vm,
            review,
            deleteName,
            issued,
            inviting,
            inviteName,
            inviteAccess,
            selected,
            revision,
            "/api/admin/users/" + kind,
            jb("userId" to num(person, "id").toLong()),
          )
        }
      }
    }

    TextButton(onClick = performAction, enabled = enabled, content = famPeopleButtonLabel)
  }
}
