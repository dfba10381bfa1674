/*
 * Shows the runner's banner as a lazy-list item; the item scope passed in goes unused.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FamServerHubBanner(
    private val runner: ControlRunner,
) {
    @Composable
    fun invoke(scope: LazyItemScope) = RunnerBanner(runner)
}
