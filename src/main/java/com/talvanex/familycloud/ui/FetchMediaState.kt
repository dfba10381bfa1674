/*
 * Loads /api/media/state and returns the response as rows of JSON elements.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal suspend fun fetchMediaState(api: FamilyCloudApi): List<JsonElement> =
    rows(api.requestJson("GET", "/api/media/state"))
