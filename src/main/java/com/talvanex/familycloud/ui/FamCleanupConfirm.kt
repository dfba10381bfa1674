/*
 * Renders the confirm button for a cleanup proposal. A click passes the coroutine scope, view
 * model, chosen JSON items, context, notice callback and every shared state holder to
 * submitCleanupProposal. All of the submit work and state changes happen there, not in this
 * composable.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

@Composable
fun FamCleanupConfirm(
    scope: CoroutineScope,
    vm: AppViewModel,
    chosen: List<JsonElement>,
    off: MutableState<Set<String>>,
    replace: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    done: MutableState<String?>,
    revision: MutableIntState,
    context: Context,
    notice: (String) -> Unit,
) {
    TextButton(
        modifier = Modifier.testTag("cleanup:confirm"),
        onClick = { submitCleanupProposal(scope, busy, confirming, chosen, context, vm, notice, replace, done, off, revision) },
    ) {
        Text(
            text = deletionProposalConfirmLabel(),
            color = p.danger,
            style = FcType.body,
        )
    }
}
