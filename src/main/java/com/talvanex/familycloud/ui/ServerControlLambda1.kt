/*
 * Row-scoped label: calling this object inside a Row shows the fc text for "control_host_restart".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerControlLambda1 {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc("control_host_restart"))
    }
}
