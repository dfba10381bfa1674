/*
 * Renders its stored string as a single Compose Text in the danger color, as one lazy-list item.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DangerText(
    private val text: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = text,
            color = p.danger
        )
    }
}
