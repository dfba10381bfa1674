package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

/// "play" or "resume", driven by whether this title has saved progress past the start.
@Composable
fun RowScope.PlayButtonLabel(progress: Remote, kind: String, item: JsonElement) {
    // A saved row at zero seconds counts as unstarted, so the label stays "play".
    val resuming = rows(progress.value).any {
        str(it, "kind") == kind && str(it, "itemId") == str(item, "id") && num(it, "positionSeconds") > 0
    }
    Text(fc(if (resuming) "resume" else "play"))
}
