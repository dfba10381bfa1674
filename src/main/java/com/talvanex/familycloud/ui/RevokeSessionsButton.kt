package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirm button of the revoke-sessions dialog; disabled while a revoke is running.
@Composable
internal fun RevokeSessionsButton(
    accountScope: CoroutineScope,
    vm: AppViewModel,
    notice: (String) -> Unit,
    context: Context,
    revoking: MutableState<Boolean>,
    revoke: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // The keys leave out revoking and revoke, so the lambda keeps the first MutableState objects
    // passed in.
    val onClick = remember(accountScope, vm, notice, context) {
        {
            launchRevoke(
                accountScope,
                revoking,
                notice,
                context,
                vm,
                revoke
            )
        }
    }
    TextButton(
        onClick = onClick,
        enabled = !revoking.value,
        content = content
    )
}

// Revokes the sessions on the IO dispatcher, reports the outcome and closes the dialog on success.
private fun launchRevoke(
    accountScope: CoroutineScope,
    revoking: MutableState<Boolean>,
    notice: (String) -> Unit,
    context: Context,
    vm: AppViewModel,
    revoke: MutableState<Boolean>
) {
    // Set before launching so the button disables at once and a second click cannot start another
    // revoke.
    revoking.value = true
    accountScope.launch {
        try {
            offMain {
                revokeAllSessions(vm)
            }
            notice(fc(context, "account_sessions_done"))
            // Only success closes the dialog; on failure it stays open with the error shown.
            revoke.value = false
        } catch (e: Exception) {
            // An exception without a message gives an empty notice.
            notice(e.message.orEmpty())
        } finally {
            // Runs after failure and cancellation too, so the buttons always re-enable.
            revoking.value = false
        }
    }
}

// Ends this account's sessions on every other device; this phone's own session stays. The path is
// the server's (stubs/HomeRoutes.kt); the source names only the call.
private fun revokeAllSessions(vm: AppViewModel) = vm.service.requestJson("POST", "/api/sessions/revoke-others", jb())
