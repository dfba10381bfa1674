/*
 * Lazy list item showing the fc text for "control_manual_window", styled with FcType.meta instead
 * of the default text style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerControlLambda6 {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(fc("control_manual_window"), style = FcType.meta)
    }
}
