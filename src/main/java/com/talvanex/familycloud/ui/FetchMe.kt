/*
 * Issues a GET to /api/me and returns the JSON response as is.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal suspend fun fetchMe(api: FamilyCloudApi): JsonElement = api.requestJson("GET", "/api/me")
