/*
 * Shows a Remote status's error message in the danger color, or an empty text when the error is
 * null.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

internal class StatusErrorText(
    private val status: Remote,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(status.error.orEmpty(), color = p.danger)
    }
}
