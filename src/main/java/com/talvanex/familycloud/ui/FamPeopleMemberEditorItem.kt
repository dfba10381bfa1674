/*
 * Wraps `MemberEditor` as a lazy list item for one user and turns its edits into admin requests
 * that rename the user or change their storage quota. The edit callback and the shared screen
 * state go to `action`, which runs the request. The current `busy` value is passed to the editor.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class FamPeopleMemberEditorItem(
  private val vm: AppViewModel,
  private val user: JsonElement,
  private val scope: CoroutineScope,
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
  private val id: Long,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val review: MutableState<JsonElement?>,
  private val issued: MutableState<JsonElement?>,
  private val revision: MutableIntState,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    val pending = busy.value
    // The callback takes either a new name or a new quota. A non-null name always wins and the
    // quota is ignored. With a null name the quota must be non-null, or `!!` throws a
    // NullPointerException.
    val updateMember = remember(
      scope, vm, focus, keyboard, deleteName, inviting, inviteName, inviteAccess,
      selected, closeDetail, notice, context, id,
    ) {
      { nextName: String?, nextQuota: Long? ->
        if (nextName != null) {
          // Posts the new display name for the user `id` given to this item.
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
            "/api/admin/users/name",
            jb("userId" to id, "displayName" to nextName),
          )
        } else {
          // Posts the quota in bytes. For example, `nextQuota` 1073741824 is sent as `quotaBytes`
          // 1073741824.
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
            "/api/admin/users/quota",
            jb("userId" to id, "quotaBytes" to nextQuota!!),
          )
        }
      }
    }

    MemberEditor(vm, user, pending, updateMember)
  }
}
