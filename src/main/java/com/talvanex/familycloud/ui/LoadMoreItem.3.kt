/*
 * Lazy-list footer button that, when clicked, copies the "nextOffset" number from the Remote's
 * value into the shared offset state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class LoadMoreItem(private val data: Remote, private val offset: MutableIntState) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Remembered per data instance, so the click lambda is rebuilt only when data changes;
        // nextOffset is read when the button is clicked.
        val onClick = remember(data) { { offset.intValue = num(data.value, "nextOffset").toInt() } }
        TextButton(onClick = onClick) {
            loadMoreLabel()
        }
    }
}
