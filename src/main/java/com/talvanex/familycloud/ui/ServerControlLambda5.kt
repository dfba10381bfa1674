/*
 * Row-scoped label showing the fc text for "control_release_notes", the same key as
 * ServerControlLambda3.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerControlLambda5 {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc("control_release_notes"))
    }
}
