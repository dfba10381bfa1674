/*
 * Renders a message in the danger colour above a retry button inside a lazy list item.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class FileDetailsMessageContent(
    private val message: String,
    private val revision: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(text = message, color = P.danger)
        // The button's only effect is to increment the shared revision counter, and whoever reads
        // that counter reacts to it.
        Button(onClick = { revision.intValue++ }) {
            Text(fc("retry"))
        }
    }
}
