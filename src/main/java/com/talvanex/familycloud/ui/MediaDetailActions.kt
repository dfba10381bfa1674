/*
 * Renders the action row of a media detail list item, and shows no buttons at all when the item is
 * discovered. The play button passes the whole item to the play callback and builds its label from
 * mine. The watchlist button sets the shared busy flag, then launches addToWatchlist in the given
 * scope with the listed and busy states. The watchlist button stays disabled while busy is true,
 * and its label reads from listed.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal class MediaDetailActions(private val item: JsonElement,
                                  private val vm: AppViewModel,
                                  private val id: String,
                                  private val discovered: Boolean,
                                  private val context: Context,
                                  private val scope: CoroutineScope,
                                  private val notice: (String) -> Unit,
                                  private val play: (JsonElement) -> Unit,
                                  private val mine: JsonElement?,
                                  private val busy: MutableState<Boolean>,
                                  private val listed: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A non-discovered Series shows only the watchlist button. The play button's weight of
            // 1 makes it fill the width the outlined button leaves.
            if (!discovered && str(item, "type") != "Series") {
                Button({ play(item) }, Modifier.weight(1f)) {
                    MediaDetailButtonLabel(mine)
                }
            }
            if (!discovered) OutlinedButton({
                // This is set before the coroutine starts, so the button is disabled on
                // recomposition while the add runs.
                busy.value = true
                scope.launch { addToWatchlist(notice, context, vm, id, listed, busy) }
            }, enabled = !busy.value) { Text(fc(if (listed.value) "watchlisted" else "watchlist")) }
        }
    }
}
