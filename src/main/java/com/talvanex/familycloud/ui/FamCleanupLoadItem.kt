/*
 * Wraps the remote load's message in a full-width Frost container so that it sits as one lazy-list
 * item.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.FamCleanupLoadItem(load: Remote) {
    Frost(Modifier.fillMaxWidth()) { FamCleanupLoadMessage(load) }
}
