/*
 * Shows each string from the flow as a snackbar, pausing collection until it is dismissed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState

private class SnackbarCollector(
    private val snack: SnackbarHostState,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) { snack.showSnackbar(value) }
}
