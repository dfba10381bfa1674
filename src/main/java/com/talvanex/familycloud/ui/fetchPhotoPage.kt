/*
 * Fetches one photo page as JSON through a GET request.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal suspend fun fetchPhotoPage(vm: AppViewModel, url: String): JsonElement =
    vm.service.requestJson("GET", url)
