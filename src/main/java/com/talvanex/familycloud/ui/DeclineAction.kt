/*
 * Declines a storage request through the same review path that ApproveAction uses. It sends status
 * declined and the reply note but no quota, so no input check comes before the call.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class DeclineAction(
    private val request: JsonElement,
    private val reply: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val vm: AppViewModel,
    private val revision: MutableIntState,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        famStorageAction(scope, busy, error, vm, revision, note, "/api/admin/storage/requests/${request.str("id")}/review", jb("status" to "declined", "note" to reply.value))
    }
}
