package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.YearMonth

/**
 * Grid cell for one year. Its count is the sum of that year's monthly counts, and clicking makes
 * it the selected year.
 */
class YearGridItem(
    private val items: List<String>,
    private val years: Map<String, List<Map.Entry<YearMonth, Long>>>,
    private val yearDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, it: Int) {
        val year = items[it]
        var count = 0L
        // getValue throws if year is missing from years, so every item must be a key there.
        // For example, months with 3 and 5 give 8, and an empty list gives 0.
        for (entry in years.getValue(year)) {
            count += entry.value
        }
        val testTag = "photos:year:${year}"
        // Remembered click handler, recreated when the year state or the year changes. A new
        // selected value needs no new handler, because the handler writes through the same
        // state.
        val onClick = remember(yearDelegate, year) { YearChoiceClick(year, yearDelegate) }
        PhotoDateTile(
            label = year,
            count = count,
            testTag = testTag,
            onClick = onClick,
        )
    }
}
