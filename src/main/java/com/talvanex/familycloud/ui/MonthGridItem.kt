package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
        // call and the result is recorded for the skip check.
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
            // Every group started here must be closed by the matching end call, in reverse order,
            // before the function returns.
            `$composer`.startReplaceGroup(-1351251460)
            sourceInformation(`$composer`, "C*137@6401L104,137@6330L175:PhotoDates.kt#sewvt4")
            val month = item.key
            val count = item.value
            // Remembered click handler, recreated when the callback or the month changes
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):PhotoDates.kt#9igjgp")
            // The handler is rebuilt only when select or month changes, so an unchanged tile keeps
            // the same onClick instance.
            val invalid = `$composer`.changed(select) or `$composer`.changedInstance(month)
            var onClick = `$composer`.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = MonthSelectAction(select, month)
                `$composer`.updateRememberedValue(onClick)
            }
            `$composer`.endReplaceGroup()
            // The test tag uses the same yyyy-MM text that a click sends to select.
            PhotoDateTile(
                label = month.format(monthFormat),
                count = count,
                testTag = "photos:month:${month}",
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
