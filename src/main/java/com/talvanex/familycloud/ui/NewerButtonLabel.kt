/*
 * Label for the load-newer button, which switches to the retry text after a newer fetch has
 * failed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NewerButtonLabel(newerError: Boolean) {
    Text(fc(if (newerError) "retry" else "photos_load_newer"))
}
