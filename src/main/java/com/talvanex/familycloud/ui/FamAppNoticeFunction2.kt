/*
 * Packs a coroutine scope and snackbar host into a callback that passes each incoming message
 * string to FamAppHandlers.notice.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class FamAppNoticeFunction2(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : Function1<String, Unit> {

    override fun invoke(first: String) {
        FamAppHandlers.notice(scope, snack, first)
    }

}
