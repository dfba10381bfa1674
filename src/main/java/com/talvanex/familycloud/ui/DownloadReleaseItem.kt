/*
 * Renders one release as a full-width outlined card in a lazy list, test-tagged with the release's
 * token. A click runs downloadReleaseAction and the card body comes from downloadReleaseContent;
 * both get the same shared tokenDelegate state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.serialization.json.JsonElement

internal class DownloadReleaseItem(
    private val items: List<JsonElement>,
    private val tokenDelegate: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val r = items[i]

        // Keyed on both the state and the row, so the click lambda is rebuilt only when either one
        // changes.
        val onClick = remember(tokenDelegate, r) {
            { downloadReleaseAction(r, tokenDelegate) }
        }

        OutlinedCard(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("download:release:${str(r, "token")}"),
            onClick = onClick,
            content = { downloadReleaseContent(r, tokenDelegate) },
        )
    }
}
