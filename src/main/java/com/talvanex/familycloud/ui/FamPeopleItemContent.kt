/*
 * Draws one row of a lazy list of family members. It reads the JsonElement at the given index,
 * wraps FamPeopleDetailPanel in a Panel and passes along the state holders the constructor
 * received. The row id is the element's "id" field, read through num and converted to Long. The
 * same holder objects go to every row built by one instance, so a write from any row (for example
 * busy, error or selected) is seen by all the rows and by the caller that owns those holders.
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
 * Holds references to caller-owned state rather than its own state, so recomposition after a
 * change depends on the caller keeping these same holder instances.
 */
class FamPeopleItemContent(
    private val items: List<Any>,
    private val users: Remote,
    private val coroutineScope: CoroutineScope,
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
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val review: MutableState<JsonElement?>,
    private val issued: MutableState<JsonElement?>,
    private val revision: MutableIntState,
    private val confirmation: MutableState<Pair<String, JsonElement>?>,
) {
    /**
     * Takes the item scope and index that LazyListScope.items(count) passes to its item content.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Fails with a cast exception if the item is not a JsonElement, and with an index
        // exception if the index is out of range.
        val element = items[index] as JsonElement
        Panel {
            // Arguments pass through unchanged; this class adds only the index lookup and the
            // Panel wrapper. Rows of this list are other members, never the signed-in admin.
            FamPeopleDetailPanel(
                user = element,
                id = num(element, "id").toLong(),
                self = false,
                scope = coroutineScope,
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
                busy = busy,
                error = error,
                review = review,
                issued = issued,
                revision = revision,
                confirmation = confirmation,
            )
        }
    }
}
