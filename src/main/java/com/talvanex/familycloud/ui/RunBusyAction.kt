/*
 * Runs a user action through runOnIo. On success it bumps the revision counter, and on failure it
 * shows the error message as a notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runBusyAction(notice: (String) -> Unit, context: Context, block: suspend () -> Unit, revision: MutableIntState, busy: MutableState<Boolean>) {
    try {
        runOnIo(block)
        revision.intValue = revision.intValue + 1
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        notice(exc.message ?: fc(context, "network_error"))
    } finally {
        // Busy is cleared on every outcome.
        busy.value = false
    }
}
