package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * A second badge label for a tile, the same as HomeTileBadgeFirst. The raw count is shown as is,
 * with no cap, grouping or hiding of zero.
 */
internal class HomeTileBadgeSecond(private val badge: Int) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C447@29845L22:FamHome.kt#sewvt4")
        // The old text is kept when the caller reports no change and skipping is allowed.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -387218705,
                changed,
                -1,
                "com.talvanex.familycloud.ui.HomeTile.<anonymous>.<anonymous>.<anonymous> (FamHome.kt:447)"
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
