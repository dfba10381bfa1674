/*
 * Renders a retry button alone inside a lazy list item, and each press increments the shared
 * revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class FileDetailsRetryContent(
    private val revision: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // This is the same counter bump as the message variant, but with no message text.
        Button(onClick = { revision.intValue++ }) {
            Text(fc("retry"))
        }
    }
}
