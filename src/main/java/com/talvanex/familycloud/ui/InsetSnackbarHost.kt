/*
 * Shows a Material snackbar host for the given state, lifted from the bottom by the current inset,
 * so it recomposes and moves whenever that inset changes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class InsetSnackbarHost(
    private val snack: SnackbarHostState,
    private val snackbarInset: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>,
) {
    @Composable
    fun Content() {
        SnackbarHost(snack, modifier = Modifier.padding(bottom = snackbarInset.value))
    }
}
