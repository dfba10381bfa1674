/*
 * Renders the highlighted cleanup card in a lazy list, showing the estimated reclaimable size and
 * one review button. The busy and confirming state holders are owned outside this card: it reads
 * busy to disable the button and writes confirming for its owner to act on.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/// The highlighted review card: estimated reclaimable total plus the single
/// review action.
internal class CleanupSummaryItem(
    private val vm: AppViewModel,
    private val bytes: Double,
    private val busy: MutableState<Boolean>,
    private val confirming: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
    Frost(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                fc("cleanup_selected"),
                color = p.text,
                style = FcType.item,
                modifier = Modifier.weight(1f),
            )
            // bytes is a Double that toLong cuts toward zero before formatting, so 1536.9 is
            // formatted as 1536.
            Text(
                vm.formatSize(bytes.toLong()),
                color = HubColor.cleanup,
                style = FcType.title.copy(fontFamily = plexMono),
            )
        }
        GlassPill(
            label = fc("cleanup_review"),
            modifier = Modifier.fillMaxWidth().testTag("cleanup:review"),
            enabled = !busy.value,
        ) {
            // This only raises the confirmation flag; the card sends no cleanup request itself.
            confirming.value = true
        }
    }
    }
}
