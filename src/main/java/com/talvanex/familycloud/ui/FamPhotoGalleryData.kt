/*
 * Fetches the gallery JSON at galleryUrl with a GET through the view model's service.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun famPhotoGalleryData(
    vm: AppViewModel,
    galleryUrl: String,
): JsonElement = vm.service.requestJson("GET", galleryUrl)
