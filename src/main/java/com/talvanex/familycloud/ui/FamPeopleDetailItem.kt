/*
 * Renders one person's detail entry in a lazy list by placing FamPeopleDetailPanel inside a Panel
 * and forwarding every argument to it by name, unchanged. The state holders stay owned by the
 * caller, so any change the panel makes to them is seen by the caller's state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Unlike FamPeopleDeleteItem, this also takes self and confirmation, so the panel receives the
 * full set of detail state.
 */
@Composable
fun LazyItemScope.FamPeopleDetailItem(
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
    self: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    review: MutableState<JsonElement?>,
    issued: MutableState<JsonElement?>,
    revision: MutableIntState,
    confirmation: MutableState<Pair<String, JsonElement>?>
) {
Panel {
// Named arguments keep each holder matched to its parameter, since several share a type:
// deleteName and inviteName, busy and inviting, and review and issued.
FamPeopleDetailPanel(
user = user,
scope = scope,
vm = vm,
focus = focus,
keyboard = keyboard,
deleteName = deleteName,
inviting = inviting,
inviteName = inviteName,
inviteAccess = inviteAccess,
selected = selected,
closeDetail = closeDetail,
notice = notice,
context = context,
id = id,
self = self,
busy = busy,
error = error,
review = review,
issued = issued,
revision = revision,
confirmation = confirmation,
)
}
}
