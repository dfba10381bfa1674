package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Takes the detail item's state holders except self and confirmation, because the button passes
 * them all straight to action.
 */
@Composable
fun LazyItemScope.FamPeopleDeleteItem(
    user: JsonElement,
    scope: CoroutineScope,
    vm: AppViewModel,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    deleteName: MutableState<String>,
    inviting: MutableState<Boolean>,
    inviteName: MutableState<String>,
    inviteAccess: MutableState<List<String>>,
    selected: MutableState<Long?>,
    closeDetail: () -> Unit,
    notice: (String) -> Unit,
    context: Context,
    id: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    review: MutableState<JsonElement?>,
    issued: MutableState<JsonElement?>,
    revision: MutableIntState
) {
    Panel {
        Text(fc("people_remove_title"), color = p.danger, style = FcType.title)
        Text(fc("people_delete_help"), style = FcType.meta)
        // Only a disabled user can be reviewed for deletion, and not while busy
        val deleteDisabled = busy.value||!flag(user,"disabled")
        // Sends userId to the delete-review endpoint through action. A user flagged
        // deleting only gets the retry label; the request stays the same.
        OutlinedButton({action(scope,busy,error,focus,keyboard,closeDetail,notice,context,vm,review,deleteName,issued,inviting,inviteName,inviteAccess,selected,revision,"/api/admin/users/delete-review", jb("userId" to id))},Modifier.testTag("delete:review"), enabled=!deleteDisabled) { Text(if(flag(user,"deleting")) fc("people_retry_delete") else fc("people_delete_review")) }
    }
}
