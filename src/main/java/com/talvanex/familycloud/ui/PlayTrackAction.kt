/*
 * Turns a play request into a no-argument callback that launches PlayerHub.play in the given
 * scope, so invoking it returns at once.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.data.PlayerHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

// File overview: Play track action.
internal class PlayTrackAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val kind: String,
    private val detail: Remote,
    private val track: JsonElement,
) : () -> Unit {
    override fun invoke() {
        // detail.value is read when the coroutine runs, not when the action is built.
        scope.launch { PlayerHub.play(vm.service, kind, detail.value, track) }
    }
}
