/*
 * Lets a (JsonElement) -> Unit callback trigger FamAppHandlers.watch, supplying the scope, view
 * model, context, full-player flag and snackbar host held since construction.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

// Handler class for the watch action.
internal class WatchHandler(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val context: Context,
    private val fullPlayer: MutableState<Boolean>,
    private val snack: SnackbarHostState,
) : (JsonElement) -> Unit {
    /**
     * The item is passed unchanged as the last argument; fullPlayer is the caller's own
     * MutableState, so watch reads and can set the same flag the caller observes.
     */
    override fun invoke(item: JsonElement) {
        FamAppHandlers.watch(scope, vm, context, fullPlayer, snack, item)
    }
}
