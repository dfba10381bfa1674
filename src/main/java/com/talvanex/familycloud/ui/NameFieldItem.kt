/*
 * Renders a single-line outlined text field labelled "Folder name" that reads and writes the
 * shared name state, so edits reach whoever else holds it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class NameFieldItem(private val nameState: MutableState<String>) {
  @Composable operator fun invoke(scope: LazyItemScope) {
    // Each keystroke replaces the whole state value, and the test tag lets UI tests find the
    // field.
    OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it },
        modifier = Modifier.fillMaxWidth().testTag("photos:shared-name"), singleLine = true, label = { Text("Folder name") })
  }
}
