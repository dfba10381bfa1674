/*
 * Fetches the photo album list from the service as JSON.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private suspend fun AppViewModel.loadAlbums(): JsonElement = service.requestJson("GET", "/api/photos/albums")
