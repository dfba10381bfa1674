/*
 * Full-width grid row button that asks for newer photos, stays disabled while loading, and reads
 * as retry after a failed newer fetch.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun LazyGridItemScope.LoadNewerButton(
    fetchNewer: MutableState<Boolean>, loading: MutableState<Boolean>, more: MutableIntState,
    newerError: MutableState<Boolean>,
) {
    TextButton(
        onClick = { fetchNewer.value = true; loading.value = true; more.intValue = more.intValue + 1 },
        enabled = !loading.value,
        modifier = Modifier.fillMaxWidth().testTag("photos:load-newer")) {
        NewerButtonLabel(newerError.value)
    }
}
