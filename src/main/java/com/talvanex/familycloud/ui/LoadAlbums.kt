/*
 * Requests the full album list from the photos API as JSON.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal suspend fun loadAlbums(vm: AppViewModel): JsonElement = vm.service.requestJson("GET", "/api/photos/albums")
