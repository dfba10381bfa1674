/*
 * Row-scoped label showing the fc text for "control_release_notes"; ServerControlLambda5 uses the
 * same key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerControlLambda3 {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc("control_release_notes"))
    }
}
