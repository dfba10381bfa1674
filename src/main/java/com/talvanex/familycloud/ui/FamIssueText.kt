package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class FamIssueText(private val items: List<Any?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ): Unit {
    // The cast throws if this index holds anything but a JsonElement.
    val it = items[index] as JsonElement
    // Throws unless the element is a JSON primitive; strings print unquoted.
    Text(text = it.jsonPrimitive.content,
        color = getP(composer, 0).danger)
  }
}
