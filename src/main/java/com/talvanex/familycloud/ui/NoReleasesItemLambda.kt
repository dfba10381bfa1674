/*
 * Shows the download_no_releases text as content for one lazy list item, called as
 * NoReleasesItemLambda(scope).
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object NoReleasesItemLambda {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(fc("download_no_releases"))
    }
}
