package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

internal class FamServiceIssues(private val service: JsonElement) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int): Unit {
    // The heading reads "tv" only when kind is exactly "tv"; any other kind, even a missing one,
    // shows "movies".
    Text(text = fc(if (str(service, "kind") != "tv") "movies" else "tv", composer, 0),
        style = FcType.item)
    // Each issue must be a JSON primitive, or jsonPrimitive throws; strings print without quotes.
    rows(service, "issues").forEach {
      Text(text = it.jsonPrimitive.content,
          color = getP(composer, 0).danger)
    }
  }
}
