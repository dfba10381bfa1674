/*
 * Shows a note for partly loaded file details in the secondary text color.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonElement

@Composable
internal fun LazyItemScope.FileDetailsPartialNote(data: MutableState<JsonElement?>) {
    // A blank or whitespace-only "error" field falls back to the file_details_partial text.
    val msg = str(data.value, "error").ifBlank { fc("file_details_partial") }
    Text(msg, color = P.textSecondary)
}
