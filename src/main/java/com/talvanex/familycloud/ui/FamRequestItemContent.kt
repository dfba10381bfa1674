/*
 * Renders one entry of a request list as a Panel whose body is FamRequestsPanelContent. Each entry
 * keeps its own expanded flag and review note. The selected and managed states, view model, scope,
 * notice callback and context are shared by all entries and passed through unchanged.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class FamRequestItemContent(
    private val items: List<JsonElement>,
    private val admin: Boolean,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val managed: MutableState<JsonElement?>,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val selected: MutableState<JsonElement?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or this lookup throws.
        val item = items[index]
        // Plain remember: the flag is lost when the composition is recreated and, having no key,
        // is not reset when the request id changes, unlike the note.
        val expanded = remember {
            mutableStateOf(
                false
            )
        }
        // The note survives recreation and is reset whenever the request id changes.
        val reviewNote = rememberSaveable(str(item, "id")) {
            mutableStateOf(
                ""
            )
        }
        Panel {
            // A new content object is built on every recomposition, so any state that must persist
            // has to live in the MutableStates passed in here.
            with(FamRequestsPanelContent(
                item,
                admin,
                scope,
                vm,
                reviewNote,
                managed,
                notice,
                context,
                expanded,
                selected
            )) { invoke() }
        }
    }
}
