/*
 * Shows each non-null error string in a snackbar and, once showSnackbar returns after dismissal,
 * resets PlayerHub.error to null; null emissions do nothing.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState

import com.talvanex.familycloud.data.PlayerHub

import kotlinx.coroutines.flow.FlowCollector

internal class TvErrorCollector(private val snack: SnackbarHostState) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            snack.showSnackbar(value)
            PlayerHub.error.value = null
        }
    }
}
