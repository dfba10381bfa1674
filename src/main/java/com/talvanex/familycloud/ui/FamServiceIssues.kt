/*
 * Draws a service's header and its issues. The title is fc of "tv" when kind is "tv" and fc of
 * "movies" for any other kind. Each issue then follows as danger-coloured text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

internal class FamServiceIssues(private val service: JsonElement) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Text(text = fc(if (str(service, "kind") != "tv") "movies" else "tv"),
        style = FcType.item)
    rows(service, "issues").forEach {
      Text(text = it.jsonPrimitive.content,
          color = p.danger)
    }
  }
}
