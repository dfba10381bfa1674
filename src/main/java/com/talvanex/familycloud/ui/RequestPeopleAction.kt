/*
 * Sends one JSON request through the view model's service and returns the decoded reply.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private suspend fun requestPeopleAction(
  vm: AppViewModel,
  method: String,
  path: String,
  body: JsonElement,
): JsonElement {
  return vm.service.requestJson(method, path, body)
}
