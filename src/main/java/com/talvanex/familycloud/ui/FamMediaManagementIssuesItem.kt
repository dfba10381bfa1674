/*
 * Renders header content inside a lazy list item, reading releaseMessage and load and writing only
 * to the revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.jsonPrimitive

/**
 * Release message, description, refresh action and the issues reported for
 * the managed list. Refreshing bumps the revision counter.
 */
@Composable
fun LazyItemScope.FamMediaManagementIssuesItem(load: Remote, releaseMessage: MutableState<String>, revision: MutableIntState) {
    val message = releaseMessage.value
    // A blank or whitespace-only message is skipped entirely.
    if (message.isNotBlank()) Text(message, style = FcType.body)
    Text(fc("managed_description"), color = p.muted, style = FcType.body)
    // Each tap adds one to the counter, e.g. 3 becomes 4.
    TextButton(onClick = remember { { revision.intValue = revision.intValue + 1 }}) { Text(fc("managed_refresh")) }
    for (issue in rows(load.value, "issues"))
        // jsonPrimitive throws if an issue entry is not a JSON primitive.
        Text(issue.jsonPrimitive.content, color = p.danger)
}
