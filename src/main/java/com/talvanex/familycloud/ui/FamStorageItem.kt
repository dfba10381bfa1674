/*
 * Renders one entry of a lazy list inside a Panel and hands its body to RequestCard. The quota
 * editor value and the reply text are tied to the entry's "id" rather than its position, so they
 * stay with the entry when the list shifts. The shared note, busy, error and revision states pass
 * through unchanged.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.FamStorageItem(
    items: List<JsonElement>,
    index: Int,
    admin: Boolean,
    vm: AppViewModel,
    context: Context,
    scope: CoroutineScope,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    revision: MutableIntState
) {
    // index must lie within items, or this lookup throws.
    val quota = items[index]
    // Per-item editor states, saved across recreation and keyed by the item's id
    val quotaValue = rememberSaveable(str(quota, "id")) { QuotaInitialValue(quota)() }
    val reply = rememberSaveable(str(quota, "id")) { mutableStateOf("") }
    Panel {
        // RequestCard returns a function, which is called here with the enclosing receiver.
        RequestCard(
            admin,
            quota,
            vm,
            quotaValue,
            reply,
            context,
            scope,
            note,
            busy,
            error,
            revision,
        ).invoke(this)
    }
}
