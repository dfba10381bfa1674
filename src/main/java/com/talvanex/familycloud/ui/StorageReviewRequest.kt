/*
 * Builds a storage review for the current inventory job, POSTs it as JSON to that job's reviews
 * endpoint, and returns the server's JSON reply as text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun storageReviewRequest(
  vm: AppViewModel,
  jobId: MutableState<String>,
  which: String,
  items: List<String>?,
  space: String?,
  path: String?,
): String {
  val api = vm.service
  return api.requestJson(
    "POST",
    "/api/storage/inventory/${jobId.value}/reviews",
    buildJsonObject {
      put("action", which)
      // A null list leaves the key out entirely, while an empty list is still sent as an empty
      // array.
      if (items != null) put("items", JsonArray(items.map { JsonPrimitive(it) }))
      // The destination is only sent when the review moves items elsewhere
      if (space != null) {
        put("toSpace", space)
        // Sent even when path is null, in which case the library writes it as JSON null.
        put("toPath", path)
      }
    },
  ).toString()
}
