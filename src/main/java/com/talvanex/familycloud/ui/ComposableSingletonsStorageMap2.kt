package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Hint line shown as a list item of the storage map.
internal object ComposableSingletonsStorageMap2 {
    /**
     * Only horizontal padding is added, so the hint gets no extra vertical spacing between list
     * items.
     */
    internal val `lambda$_679051011`: @Composable LazyItemScope.() -> Unit = {
        Text(fc("map_hint"), modifier = Modifier.padding(horizontal = 4.dp), color = P.textSecondary, style = FcType.meta)
    }
}
