/*
 * Renders a Text of fc("trash_empty") as a lazy list item, because it takes a LazyItemScope
 * instead of a RowScope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TrashEmptyText {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(fc("trash_empty"))
    }
}
