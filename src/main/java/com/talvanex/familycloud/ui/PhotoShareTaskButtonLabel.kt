/*
 * Labels a job button to match photoShareJobRequest: the retry text for failed jobs, the stop-copy
 * text otherwise.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
internal fun RowScope.PhotoShareTaskButtonLabel(job: JsonElement) {
    Text(fc(if (job.str("state") == "failed") "retry" else "photos_stop_copy"))
}
