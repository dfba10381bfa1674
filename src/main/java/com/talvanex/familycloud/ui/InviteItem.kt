/*
 * Shows the invitation form as one lazy-list item by wrapping InvitePanel in a Panel. InviteItem
 * keeps no state of its own. It only forwards the caller's MutableState and MutableIntState
 * objects, so any write the form makes, such as to busy, error or revision, is seen by the rest of
 * the screen that owns them.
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
 * Takes the same seventeen parameters, in the same order, as InvitePanel. Adding or removing one
 * means changing both classes and the forwarding call below.
 */
internal class InviteItem(
    private val inviteName: MutableState<String>,
    private val inviteAccess: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val deleteName: MutableState<String>,
    private val inviting: MutableState<Boolean>,
    private val selected: MutableState<Long?>,
    private val closeDetail: () -> Unit,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val review: MutableState<JsonElement?>,
    private val issued: MutableState<JsonElement?>,
    private val revision: MutableIntState,
) {
    /**
     * A fresh InvitePanel is built on each recomposition, but it only holds references to the
     * shared states, so no form input is lost. `with` makes it the receiver, so its ColumnScope
     * invoke runs inside the Panel's content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Named arguments keep the same-typed states from being swapped. The form's own button is
        // the only way to submit.
        Panel(
            content = { with(InvitePanel(
                inviteName = inviteName,
                inviteAccess = inviteAccess,
                scope = scope,
                vm = vm,
                focus = focus,
                keyboard = keyboard,
                deleteName = deleteName,
                inviting = inviting,
                selected = selected,
                closeDetail = closeDetail,
                notice = notice,
                context = context,
                busy = busy,
                error = error,
                review = review,
                issued = issued,
                revision = revision,
            )) { invoke() } },
        )
    }
}
