/*
 * Wraps the close-playback step as a no-argument function object that forwards its captured scope,
 * playing flag, API and refresh counter to closePlayer on each call.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.coroutines.CoroutineScope

internal class FamTvClosePlayer(
    private val scope: CoroutineScope,
    private val playing: MutableState<Boolean>,
    private val api: FamilyCloudApi,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        closePlayer(scope, playing, api, refresh)
    }
}
