package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

/**
 * One storage button per entry in parts, in list order. Each button opens its own part, and
 * enabled turns them all on or off together.
 */
internal class HomeSpaceFlowContent(
    private val parts: List<String>,
    private val open: (String) -> Unit,
    private val enabled: Boolean,
    private val colors: Map<String, Color>,
    private val vm: AppViewModel,
    private val categories: JsonElement?,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C*480@32330L13,481@32503L236,480@32309L430:FamHome.kt#sewvt4"
        )
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1625444790,
                changed,
                -1,
                "com.talvanex.familycloud.ui.HomeSpace.<anonymous>.<anonymous> (FamHome.kt:480)"
            )
        }
        for (part in parts) {
            // The handler is keyed on both open and part. Each button's cached lambda therefore
            // calls open with its own part, and a change to either rebuilds it.
            val inputs =
                arrayOf(open, part)
            // Each loop pass opens its own group, so a remembered handler stays tied to that
            // button's position in parts.
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):FamHome.kt#9igjgp")
            var invalid = false
            for (input in inputs) {
                invalid = invalid or composer.changed(input)
            }
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered =
                    { open(part) }
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            TextButton(
                onClick = onClick,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .testTag("home:storage-$part"),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = 8.dp),
                content = rememberComposableLambda(
                    -1082592073,
                    true,
                    HomeSpaceButtonContent(colors, part, vm, categories)
                ) as @Composable RowScope.() -> Unit
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
