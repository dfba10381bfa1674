package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Badge text for a tile: the count is printed as a plain number. There is no cap or formatting, so
 * 120 shows as "120", and 0 or negatives show as they are.
 */
internal class HomeTileBadgeFirst(private val badge: Int) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C442@29530L22:FamHome.kt#sewvt4")
        // Skipped when badge is reported unchanged and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                621331032,
                changed,
                -1,
                "com.talvanex.familycloud.ui.HomeTile.<anonymous>.<anonymous>.<anonymous> (FamHome.kt:442)"
            )
        }
        Text(
            text = "${badge}"
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
