package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement

/**
 * Label of one storage button: a coloured dot, then the localized category name and its formatted
 * size.
 */
internal class HomeSpaceButtonContent(
    private val colors: Map<String, Color>,
    private val key: String,
    private val vm: AppViewModel,
    private val categories: JsonElement?,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C482@32521L58,483@32601L15,483@32709L1,483@32596L129:FamHome.kt#sewvt4"
        )
        // Skips only when the caller reports its inputs unchanged and the composer is skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1082592073,
                changed,
                -1,
                "com.talvanex.familycloud.ui.HomeSpace.<anonymous>.<anonymous>.<anonymous> (FamHome.kt:482)"
            )
        }
        Text(
            text = "● ",
            color = colors.getValue(key),
            fontSize = 10.sp
        )
        Text(
            text = fc("home_$key", composer, 0) + " " + vm.formatSize(
                (categories?.let {
                    num(
                        it,
                        key
                    )
                } ?: 0.0).toLong()
            ),
            color = p.textSecondary,
            style = FcType.meta
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
