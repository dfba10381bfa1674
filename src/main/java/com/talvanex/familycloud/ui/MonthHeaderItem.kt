/*
 * Draws one month header cell in a lazy grid. An empty month string shows the undated text, and
 * any other string is shown as formatted by photoDateLabel, with fixed padding and the item text
 * style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MonthHeaderItem(private val month: String) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Text(
            text = if (month.isEmpty()) fc("undated") else photoDateLabel(month),
            modifier = Modifier
                .padding(horizontal = 18.dp, vertical = 12.dp),
            style = FcType.item,
        )
    }
}
