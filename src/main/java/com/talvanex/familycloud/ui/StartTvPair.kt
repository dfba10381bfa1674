/*
 * Sends a POST to the TV pair start endpoint and returns its JSON.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal fun startTvPair(api: FamilyCloudApi): JsonElement = api.requestJson("POST", "/api/tv/pair/start")
