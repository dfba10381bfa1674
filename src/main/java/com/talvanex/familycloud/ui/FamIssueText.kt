/*
 * Draws one issue entry of a lazy list as danger-coloured text. The item must be a JSON primitive,
 * since jsonPrimitive throws for objects and arrays.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class FamIssueText(private val items: List<Any?>) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    val it = items[index] as JsonElement
    Text(text = it.jsonPrimitive.content,
        color = p.danger)
  }
}
