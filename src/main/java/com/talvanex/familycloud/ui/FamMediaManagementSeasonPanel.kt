/*
 * Renders one season's heading and its import progress from a JSON season object.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
fun ColumnScope.FamMediaManagementSeasonPanel(season: JsonElement, context: Context) {
    // Number 0 gets the specials label; otherwise e.g. 2.0 is truncated to 2 and formatted into a
    // string resource looked up by name.
    Text(
        if (num(season, "number") == 0.0) fc("managed_specials")
        else context.getString(context.resources.getIdentifier("fa_managed_season", "string", context.packageName), num(season, "number").toInt()),
        style = FcType.item)
    Text("${num(season, "imported").toInt()} / ${num(season, "total").toInt()} \u00b7 ${fc(
        if (flag(season, "monitored")) "managed_monitored" else "managed_unmonitored")}",
        style = FcType.body)
}
