/*
 * Renders the trailing load-more cell of a lazy grid from four state holders shared with its
 * caller. While a load runs that is not a fetch of newer items, it shows a small centered spinner.
 * Otherwise it shows a full-width button whose label depends on the current error and whose click
 * increments the shared counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class LoadMoreItem(
    private val more: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val fetchNewer: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun LazyGridItemScope.Item() {
        // A load of newer items keeps the button in place, but disabled, instead of showing the
        // spinner.
        if (loading.value && !fetchNewer.value) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp))
            }
        } else {
            TextButton(
                onClick = { more.intValue++ },
                modifier = Modifier.fillMaxWidth().testTag("photos:load-more"),
                enabled = !loading.value,
            ) { LoadMoreButtonLabel(error.value) }
        }
    }
}
