/*
 * POSTs to the Jellyfin connect endpoint through the view model's service and adds an itemId field
 * only when one is given.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun requestJellyfinConnect(vm: AppViewModel, itemId: String?): JsonElement =
        vm.service.requestJson(
                "POST",
                "/api/media/jellyfin/connect",
                if (itemId == null) jb() else jb("itemId" to itemId),
        )
