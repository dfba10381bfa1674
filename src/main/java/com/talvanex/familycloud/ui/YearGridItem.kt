package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.YearMonth

/**
 * Grid cell for one year. Its count is the sum of that year's monthly counts, and clicking makes
 * it the selected year.
 */
class YearGridItem(
    private val items: List<String>,
    private val years: Map<String, List<Map.Entry<YearMonth, Long>>>,
    private val yearDelegate: MutableState<String>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyGridItemScope,
        it: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C542@23993L22:LazyGridDsl.kt#7791vq")
        var `$dirty` = `$changed`
        // When the caller gives no change info for the item scope, it is compared with the last
        // call and recorded.
        if (`$changed` and 0x6 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) {
                0x4
            } else {
                0x2
            }
        }
        // Same for the index.
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(it)) {
                0x20
            } else {
                0x10
            }
        }
        // The body is skipped only when the recorded inputs are unchanged and the composer allows
        // it.
        if (`$composer`.shouldExecute(`$dirty` and 0x93 != 0x92, `$dirty` and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:542)",
                )
            }
            val item = items[it]
            `$composer`.startReplaceGroup(473908113)
            sourceInformation(`$composer`, "C*133@6110L17,130@5903L224:PhotoDates.kt#sewvt4")
            val year = item
            var count = 0L
            // getValue throws if year is missing from years, so every item must be a key there.
            // For example, months with 3 and 5 give 8, and an empty list gives 0.
            for (entry in years.getValue(year)) {
                count += entry.value
            }
            val testTag = "photos:year:${year}"
            // Remembered click handler, recreated when the year state or the year changes
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):PhotoDates.kt#9igjgp")
            // The handler is rebuilt only when the state object or the year changes. A new
            // selected value needs no new handler, because the handler writes through the same
            // state.
            val invalid = `$composer`.changed(yearDelegate) or `$composer`.changed(year)
            var onClick = `$composer`.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = YearChoiceClick(year, yearDelegate)
                `$composer`.updateRememberedValue(onClick)
            }
            `$composer`.endReplaceGroup()
            PhotoDateTile(
                label = year,
                count = count,
                testTag = testTag,
                onClick = onClick as () -> Unit,
                `$composer` = `$composer`,
                `$changed` = 0,
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
