package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder text shown while the storage map is not ready.
internal object ComposableSingletonsStorageMap1 {
    /**
     * Secondary colour and body style set this apart from loaded map content.
     */
    internal val `lambda$_485209190`: @Composable ColumnScope.() -> Unit = {
        Text(fc("map_not_ready"), color = P.textSecondary, style = FcType.body)
    }
}
