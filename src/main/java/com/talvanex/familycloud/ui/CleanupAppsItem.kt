/*
 * Renders a lazy-list card whose button asks the shared ControlRunner to run the "prune" action on
 * "server". The button stays disabled while the runner reports any action running.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/// Card that asks the control runner to run the "prune" action on the server.
internal class CleanupAppsItem(
    private val runner: ControlRunner,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
    Frost(Modifier.fillMaxWidth()) {
        Text(fc("cleanup_apps"), color = p.text, style = FcType.item)
        Text(fc("cleanup_apps_body"), color = p.textSecondary, style = FcType.body)
        // The button is enabled only while runner.running is null, so it stays disabled during any
        // runner action.
        GlassPill(
            label = fc("cleanup_apps_go"),
            modifier = Modifier.testTag("cleanup:prune"),
            false,
            enabled = runner.running == null,
        ) {
            // Click handlers run outside composition, so the title is resolved here through the fc
            // overload that takes a Context.
            runner.request(
                ControlAsk(
                    "prune",
                    "server",
                    fc(context, "cleanup_apps"),
                    null,
                )
            )
        }
    }
    }
}
