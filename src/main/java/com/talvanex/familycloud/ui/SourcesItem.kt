/*
 * Renders a panel describing the state of the sources, taken from the "indexers" part of the
 * loaded answer. If there are health entries, it lists each one's message, showing "error"
 * severity in the danger color and all other severities in secondary text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive

internal class SourcesItem(private val load: Remote) {
    @Composable
    fun LazyItemScope.invoke() {
        // A missing "indexers" key becomes JsonNull, so the lookups below still receive an
        // element.
        val ind = obj(load.value)["indexers"] ?: JsonNull
        Panel {
            Text(fc("sources"), style = FcType.title)
            val health = rows(ind, "health")
            if (health.isNotEmpty()) {
                health.forEach {
                    Text(
                        it.str("message"),
                        style = FcType.body,
                        color = if (it.str("severity") == "error") P.danger else P.textSecondary,
                    )
                }
            } else {
                // Without health entries, fall back to the plain issue list
                (obj(ind)["issues"] as? JsonArray)?.forEach {
                    // Each issue is shown as its primitive content, and an issue that is not a
                    // JSON primitive makes jsonPrimitive throw.
                    Text(it.jsonPrimitive.content, style = FcType.body, color = P.textSecondary)
                }
            }
        }
    }
}
