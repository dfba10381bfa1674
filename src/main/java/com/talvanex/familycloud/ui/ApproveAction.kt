/*
 * Approves one storage request. The quota text goes through bytes, and only a non-null result is
 * passed to famStorageAction with the request's review path, status approved, that quota and the
 * reply note. Otherwise error gets the storage_invalid text.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class ApproveAction(
    private val context: Context,
    private val request: JsonElement,
    private val quota: MutableState<String>,
    private val error: MutableState<String?>,
    private val reply: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val revision: MutableIntState,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // When bytes returns null, the review call is skipped and only error changes.
        bytes(quota.value)?.let {
            famStorageAction(scope, busy, error, vm, revision, note, "/api/admin/storage/requests/${request.str("id")}/review", jb("status" to "approved", "quotaBytes" to it, "note" to reply.value))
        } ?: run { error.value = fc(context, "storage_invalid") }
    }
}
