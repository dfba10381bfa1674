/*
 * A callback object that forwards every message, with its stored coroutine scope and snackbar host
 * state, to notice.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState
import com.talvanex.familycloud.ui.FamAppHandlers.notice

private class NoticeHandler21(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) { notice(scope, snack, message) }
}
