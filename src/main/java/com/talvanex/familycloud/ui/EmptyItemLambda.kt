/*
 * Shows the download_empty text, tinted with p.muted, as content for one lazy list item.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EmptyItemLambda {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(fc("download_empty"), color = p.muted)
    }
}
