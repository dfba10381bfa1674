/*
 * Shows the caller's usage against their quota from me and flags when usage has reached the quota.
 * Unless load lists a pending request, it also offers a form to ask for more storage. On send, the
 * amount text goes through bytes; a null result sets error instead of calling famStorageAction
 * with the requested bytes and note. The send button stays disabled while busy is true, so a
 * second tap cannot start another request.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.StorageUsageItem(vm: AppViewModel, me: Remote, load: Remote, amount: MutableState<String>, note: MutableState<String>, context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, revision: MutableIntState) {
    Panel {
        Text("${vm.formatSize(num(me.value, "usageBytes").toLong())} / ${vm.formatSize(num(me.value, "quotaBytes").toLong())}", style = FcType.title)
        // Equal values count as full, so a usage of 5 against a quota of 5 already shows the
        // warning.
        if (num(me.value, "usageBytes") >= num(me.value, "quotaBytes")) { Text(fc("storage_full"), color = p.danger) }
        // The request form is only offered while no request is still pending.
        if (rows(load.value).none { it.str("status") == "pending" }) {
                Text(fc("storage_request_help"))
                OutlinedTextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), label = { Text(fc("storage_amount")) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                // The note is cut at 1000 characters, the same limit ReplyInputHandler uses.
                OutlinedTextField(note.value, { note.value = it.take(1000) }, Modifier.fillMaxWidth(), label = { Text(fc("storage_note")) })
                Button({ bytes(amount.value)?.let { famStorageAction(scope, busy, error, vm, revision, note, "/api/storage/requests", jb("requestedBytes" to it, "note" to note.value)) } ?: run { error.value = fc(context, "storage_invalid") } }, enabled = !busy.value) { Text(fc("storage_send")) }
        }
    }
}
