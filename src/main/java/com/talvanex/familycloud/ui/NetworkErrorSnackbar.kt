package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState

// Shows the error's message, or the generic network error text when it has none.
private class NetworkErrorSnackbar(
    private val snack: SnackbarHostState,
    private val error: Throwable,
    private val context: android.content.Context,
) {
    suspend fun show() {
        // Only a null message falls back to the network_error text. An empty message is shown as a
        // blank snackbar.
        val message = error.message ?: fc(context, "network_error")
        snack.showSnackbar(message)
    }
}
