/*
 * Lists the selected names lazily, each shown as a check mark and the name with vertical padding.
 */
package com.talvanex.familycloud

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SelectedNamesList(selectedNames: MutableState<List<String>>) {
    LazyColumn {
        // Reading the state here means that assigning a new list recomposes the column.
        items(selectedNames.value) { name ->
            Text("✓ $name", Modifier.padding(vertical = 8.dp))
        }
    }
}
