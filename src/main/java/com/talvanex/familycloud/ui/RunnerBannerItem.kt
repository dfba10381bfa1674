/*
 * Wraps the shared RunnerBanner composable as a lazy-list item bound to one ControlRunner.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RunnerBannerItem(
    private val runner: ControlRunner,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RunnerBanner(runner)
    }
}
