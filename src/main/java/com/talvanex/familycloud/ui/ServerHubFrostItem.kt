/*
 * Shows MoreMenuContent, built around the open callback, as a lazy list item inside a full-width
 * Frost with 4 dp vertical padding.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServerHubFrostItem(private val open: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Frost(Modifier.fillMaxWidth(), padding = PaddingValues(vertical = 4.dp)) {
            // The menu content is invoked with the Frost content lambda's receiver as this.
            MoreMenuContent(open).invoke(this)
        }
    }
}
