/*
 * Shows one media-download section's hint, passed through fc, as muted body text inside a lazy
 * list item.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class HintText(private val section: MediaDownloadSection) {
    @Composable
    fun LazyItemScope.Content() {
        Text(fc(section.hint), color = p.muted, style = FcType.body)
    }
}
