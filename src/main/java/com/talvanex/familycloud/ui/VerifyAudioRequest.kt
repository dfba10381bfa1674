/*
 * Sends a POST to the verify endpoint for r's audioId and returns the JSON reply.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun verifyAudioRequest(
    vm: AppViewModel,
    r: JsonElement,
): JsonElement = vm.service.requestJson("POST", "/api/admin/media/audio-requests/${str(r, "audioId")}/verify", jb())
