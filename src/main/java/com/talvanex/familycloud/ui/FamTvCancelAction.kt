/*
 * Composable action whose callback sets the shared disconnect flag back to false, with that
 * callback remembered across recompositions.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FamTvCancelAction(
    private val disconnect: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val s = fc("tv_cancel")
        // With no remember keys, the lambda keeps the disconnect state it captured on first
        // composition.
        val onCancel = remember { { disconnect.value = false } }
        TvAction(s, false, false, null, true, false, null, null, onCancel)
    }
}
