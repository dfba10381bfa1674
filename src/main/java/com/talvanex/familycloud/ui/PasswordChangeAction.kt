package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Changes the password on the IO dispatcher and updates the screen state. */
internal class PasswordChangeAction(
    private val vm: AppViewModel,
    private val done: (() -> Unit)?,
    private val old: MutableState<String>,
    private val fresh: MutableState<String>,
    private val confirm: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            offMain {
                vm.service.changePassword(old.value, fresh.value)
            }
            // Clear the fields once the change went through.
            old.value = ""; fresh.value = ""; confirm.value = ""
            // Reached only when changePassword returns normally. On failure the typed fields stay,
            // and the identity refresh and done are skipped.
            vm.refreshIdentity()
            done?.invoke()
        } catch (e: Exception) {
            // Show why the change failed.
            message.value = e.message ?: ""
        } finally {
            // Runs on success, failure and cancellation, so busy never stays true after run ends.
            busy.value = false
        }
    }
}
