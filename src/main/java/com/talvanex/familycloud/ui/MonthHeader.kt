/*
 * Header text for one month group in the photo grid, padded and set in the item text style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.MonthHeader(month: String) {
    Text(
        if (month.isEmpty()) fc("undated") else photoDateLabel(month),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        style = FcType.item)
}
