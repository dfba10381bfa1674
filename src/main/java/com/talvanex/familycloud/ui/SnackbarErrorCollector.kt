/*
 * Shows each non-null error string as a snackbar. After it is dismissed, PlayerHub.error is reset
 * to null, and null values are ignored.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState
import com.talvanex.familycloud.data.PlayerHub

private class SnackbarErrorCollector(
    private val snack: SnackbarHostState,
) : kotlinx.coroutines.flow.FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) { snack.showSnackbar(value); PlayerHub.error.value = null }
    }
}
