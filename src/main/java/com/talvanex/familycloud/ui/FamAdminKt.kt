/*
 * Builds the requests section of a lazy list from a list of JSON requests: an action row first,
 * then either an empty-state line or one panel per request. The pending-count state goes to the
 * action row as its refresh value, while the view model, scope and deny-picker state are passed
 * unchanged into every request panel. The small helpers around the builder only read or assign the
 * value of a Compose state holder.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

// This file holds part of the FamAdmin screen code: small state readers and writers,
// and the builder that lays out the family requests list in a lazy column.

fun FamRequests_lambda78(state: MutableIntState): Int {
    // Reading intValue during composition subscribes the caller, so a later change to the count
    // recomposes it.
    return state.intValue
}

private fun FamRequests_lambda82(state: MutableState<JsonElement?>) = state.value

private fun FamRequests_lambda85(state: MutableState<JsonElement?>) = state.value

private fun FamRequests_lambda90(state: MutableState<Boolean>) = state.value

/**
 * Assigning the value notifies every composable that read this state, which then recomposes.
 */
fun FamRequests_lambda91(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun LazyListScope.buildRequestsList(
    items: List<JsonElement>, section: MediaDownloadSection,
    showModelPicker: MutableState<Boolean>,
    isMomOrDad: Boolean, pendingCount: MutableIntState, scope: CoroutineScope, vm: AppViewModel,
    showApproveAll: MutableState<Boolean>,
    showDenyPicker: (JsonElement) -> Unit,
    context: Context,
    denyPickerFor: MutableState<JsonElement?>
) {
    // The action row is added before the empty check, so it stays visible even when there are no
    // requests.
    item {
        with(RequestRowActions(
            section = section,
            adding = showModelPicker,
            admin = isMomOrDad,
            refresh = pendingCount
        )) { invoke() }
    }
    // With an empty list the column holds just the action row and this message, because items()
    // below adds nothing.
    if (items.isEmpty()) item { EmptyState("No requests yet") }
    items(
        items = items,
        key = { it.str("id") }
    ) { req ->
        RequestsItemContent(
            req = req,
            isMomOrDad = isMomOrDad,
            scope = scope,
            vm = vm,
            showApproveAll = showApproveAll,
            showDenyPicker = showDenyPicker,
            context = context,
            denyPickerFor = denyPickerFor
        )
    }
}

private fun FamRequests_lambda118_lambda117_lambda116_lambda111(state: MutableState<Boolean>) = state.value

fun FamRequests_lambda118_lambda117_lambda116_lambda112(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun FamRequests_lambda118_lambda117_lambda116_lambda114(state: MutableState<String>) = state.value

/**
 * One request of buildRequestsList: what was asked for and its status; a parent declines it
 * through the reason picker ([showDenyPicker]).
 */
@Composable
private fun RequestsItemContent(
    req: JsonElement, isMomOrDad: Boolean, scope: CoroutineScope, vm: AppViewModel, showApproveAll: MutableState<Boolean>,
    showDenyPicker: (JsonElement) -> Unit, context: Context, denyPickerFor: MutableState<JsonElement?>,
) = Panel {
    Text(str(req, "title"), style = FcType.item)
    Text(str(req, "status"), style = FcType.meta, color = p.textSecondary)
    // The deny button needs both a parent and the exact status "pending", so a request with status
    // "approved" shows only its title and status.
    if (isMomOrDad && str(req, "status") == "pending") TextButton({ showDenyPicker(req) }) { Text(fc("deny")) }
}
