/*
 * Row-scoped label: calling this object inside a Row shows the fc text for "control_history".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerControlLambda9 {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc("control_history"))
    }
}
