/*
 * Posts the pair response's "secret" to the TV pair poll endpoint and returns its JSON reply.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal fun pollTvPair(api: FamilyCloudApi, pair: JsonElement): JsonElement =
    api.requestJson("POST", "/api/tv/pair/poll", jb("secret" to str(pair, "secret")))
