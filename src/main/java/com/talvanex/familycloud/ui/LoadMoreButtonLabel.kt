/*
 * Label for the load-more button, which switches to the retry text whenever an error message is
 * present.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LoadMoreButtonLabel(error: String?) {
    Text(fc(if (error != null) "retry" else "photos_load_more"))
}
