package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talvanex.familycloud.R

/**
 * Label for the year picker button. It reads yearDelegate.value during composition, so it redraws
 * whenever the selected year changes.
 */
internal class YearLabelContent(
    private val context: Context,
    private val yearDelegate: MutableState<String>,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(button: RowScope, composer: Composer, `$changed`: Int) {
        sourceInformation(composer, "C119@5183L59:PhotoDates.kt#sewvt4")
        // The body runs unless the caller reports unchanged inputs and the composer allows
        // skipping. Otherwise skipToGroupEnd keeps the previous output.
        if (`$changed` and 0x11 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    86650318,
                    `$changed`,
                    -1,
                    "com.talvanex.familycloud.ui.PhotoDatePicker.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PhotoDates.kt:119)",
                )
            }
            // The current year is passed as the format argument of the string resource.
            Text(
                text = context.getString(
                    R.string.fa_photos_view_year,
                    yearDelegate.value,
                )
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
