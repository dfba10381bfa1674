/*
 * Suspending predicate that is true when the grid reports any visible items.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo

internal suspend fun visibleItemsNotEmpty(items: List<LazyGridItemInfo>) = items.isNotEmpty()
