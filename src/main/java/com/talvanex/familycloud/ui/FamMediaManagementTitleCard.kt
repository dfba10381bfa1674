/*
 * Reads every displayed value from the title JSON object.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.serialization.json.JsonElement

/**
 * Title, state and import count of a managed title, with a button that
 * selects it.
 */
@Composable
fun ColumnScope.FamMediaManagementTitleCard(title: JsonElement, context: Context, selected: MutableState<JsonElement?>) {
    Text(str(title, "title"), style = FcType.title)
    Text(str(title, "state"), style = FcType.body)
    // The count resource is looked up by name; imported and total are truncated, e.g. 4.0 and 12.0
    // pass as 4 and 12.
    Text(context.getString(context.resources.getIdentifier("fa_imported_count", "string",
        context.packageName), num(title, "imported").toInt(), num(title, "total").toInt()),
        style = FcType.meta)
    // Keying remember on title rebuilds the lambda when the title changes, so it selects the
    // current one; the tag embeds serviceId per button.
    Button(onClick = remember(title) { { selected.value = title }},
        modifier = Modifier.testTag("manage:${str(title, "serviceId")}")) { Text(fc("managed_select")) }
}
