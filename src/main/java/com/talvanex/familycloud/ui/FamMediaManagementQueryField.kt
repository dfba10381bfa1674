/*
 * Renders a single-line, full-width search field bound two-way to the query state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.FamMediaManagementQueryField(query: MutableState<String>) {
    // Each edit writes the new text straight back into query, which holds the only copy of the
    // text.
    OutlinedTextField(
        value = query.value,
        onValueChange = remember { { value: String -> query.value = value } },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(fc("managed_search")) })
}
