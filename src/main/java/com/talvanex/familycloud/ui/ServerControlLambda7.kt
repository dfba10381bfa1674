/*
 * Row-scoped label showing the fc text for "cancel", the key placeCoverCancelLabel also uses.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerControlLambda7 {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc("cancel"))
    }
}
