/*
 * Posts a confirmed server-control request carrying action, target and requestId to the admin
 * endpoint and returns the JSON reply.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun AppViewModel.submitServerControl(
    action: String,
    target: String,
    requestId: String
): JsonElement = service.requestJson(
    "POST",
    "/api/admin/server-control",
    jb("action" to action, "target" to target, "confirmed" to true, "requestId" to requestId)
)
