/*
 * Turns notice into a (String) -> Unit callback that shows each message through the stored scope
 * and snackbar state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState
import com.talvanex.familycloud.ui.FamAppHandlers.notice

private class NoticeHandler15(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) { notice(scope, snack, message) }
}
