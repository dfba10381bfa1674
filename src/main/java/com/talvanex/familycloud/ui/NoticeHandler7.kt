/*
 * Acts as a (String) -> Unit callback that hands each message, together with the scope and
 * snackbar host stored at construction, to FamAppHandlers.notice.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class NoticeHandler7(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        FamAppHandlers.notice(scope, snack, message)
    }
}
