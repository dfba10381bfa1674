/*
 * A lazy-list item that renders the given control runner through RunnerBanner.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.FamCleanupRunnerItem(runner: ControlRunner) {
    RunnerBanner(runner)
}
