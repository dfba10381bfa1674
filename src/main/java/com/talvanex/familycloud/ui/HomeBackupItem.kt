package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvanex.familycloud.core.Me

/**
 * Lazy list item that shows the home backup card, which is disabled in preview.
 */
class HomeBackupItem(
    private val me: Me,
    private val preview: Boolean,
    private val overlay: MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C107@6179L22,107@6154L47:FamHome.kt#sewvt4")
        // The body is skipped only when the flags masked with 0x11 equal 16 and the composer is
        // skipping. Any other flag value runs the body again.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -629737803,
                    changed,
                    -1,
                    "com.talvanex.familycloud.ui.FamHome.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamHome.kt:107)"
                )
            }
            HomeBackup(
                me = me,
                enabled = !preview,
                open = run {
                    // The start and end replace-group calls must stay paired, or the composer's
                    // slots fall out of line.
                    composer.startReplaceGroup(5004770)
                    sourceInformation(composer, "CC(remember):FamHome.kt#9igjgp")
                    val overlayChanged = composer.changed(overlay)
                    val remembered = composer.rememberedValue()
                    // The remembered callback is reused until overlay changes, so HomeBackup keeps
                    // receiving the same instance.
                    val openBackup = if (!(overlayChanged || remembered == Composer.Companion.Empty)) {
                        remembered as Function0<Unit>
                    } else {
                        // Opens the backup overlay
                        val showBackup: () -> Unit = { overlay.value = "backup" }
                        composer.updateRememberedValue(showBackup)
                        showBackup
                    }
                    composer.endReplaceGroup()
                    openBackup
                },
                composer = composer,
                changed = 0
            )
            // This closes the trace event opened above, under the same check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
