/*
 * Shows the cleanup completion message as one lazy-list item inside a full-width Frost container,
 * with the text drawn by FamCleanupDoneText.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.FamCleanupDoneItem(done: MutableState<String?>) {
    Frost(Modifier.fillMaxWidth()) {
        FamCleanupDoneText(done)
    }
}
