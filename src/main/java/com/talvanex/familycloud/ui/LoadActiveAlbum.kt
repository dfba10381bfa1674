/*
 * Fetches the chosen album's details as JSON, or returns JsonNull when no album id is set.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun loadActiveAlbum(vm: AppViewModel, album: MutableState<String?>): JsonElement =
    album.value?.let { id -> vm.service.requestJson("GET", "/api/photos/albums/${enc(id)}") } ?: JsonNull
