/*
 * Renders a Text of fc("back") for a row, called like a function through its invoke operator.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BackText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(fc("back"))
    }
}
