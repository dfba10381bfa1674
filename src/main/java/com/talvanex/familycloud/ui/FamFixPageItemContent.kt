/*
 * Draws one problem from a JSON list as a full-width Frost card, whose body FamFixPageBody renders
 * with the runner, the enabled flag and the open callback.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import kotlinx.serialization.json.JsonElement

internal class FamFixPageItemContent(
    private val items: List<JsonElement>,
    private val runner: ControlRunner,
    private val enabled: Boolean,
    private val open: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val p = items[i]
        Frost(
            Modifier.fillMaxWidth().testTag("problem:${str(p, "id")}"),
        ) { FamFixPageBody(p, runner, enabled, open) }
    }
}
