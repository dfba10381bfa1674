package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One item of a hub page's lazy list, drawn in the item's scope. */
abstract class FamItem {
    @Composable abstract fun LazyItemScope.Content()
}
