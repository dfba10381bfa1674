/*
 * Marks reviewed storage requests as seen by delegating to famStorageAction with a fixed path. It
 * reuses the caller's busy, error, revision and note states.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SeenRequestAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val vm: AppViewModel,
    private val revision: MutableIntState,
    private val note: MutableState<String>,
) : () -> Unit {

    override operator fun invoke() {
        // Unlike ApproveAction and DeclineAction, no request is passed here; only the fixed seen
        // path and the jb() body go out.
        famStorageAction(scope, busy, error, vm, revision, note, "/api/storage/requests/seen", jb())
    }
}
