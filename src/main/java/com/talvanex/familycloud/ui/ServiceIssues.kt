/*
 * Renders a service's heading and then each of its issue strings in the danger colour.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun LazyItemScope.ServiceIssues(service: JsonElement) {
    // Only the kind "movie" gives the movies heading, and any other value gives tv.
    Text(fc(if (service.str("kind") == "movie") "movies" else "tv"), style = FcType.title)
    (service.obj()["issues"] as? JsonArray)?.forEach { issue ->
        Text(issue.jsonPrimitive.content, color = P.danger)
    }
}
