package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Grid cell for one month entry. It shows the month in monthFormat with its count, and clicking
 * passes the month to select.
 */
class MonthGridItem(
    private val items: List<Map.Entry<YearMonth, Long>>,
    private val monthFormat: DateTimeFormatter,
    private val select: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, it: Int) {
        val item = items[it]
        val month = item.key
        val count = item.value
        // Remembered click handler, recreated when the callback or the month changes. The handler
        // is rebuilt only when select or month changes, so an unchanged tile keeps the same
        // onClick instance.
        val onClick = remember(select, month) { MonthSelectAction(select, month) }
        // The test tag uses the same yyyy-MM text that a click sends to select.
        PhotoDateTile(
            label = month.format(monthFormat),
            count = count,
            testTag = "photos:month:${month}",
            onClick = onClick,
        )
    }
}
