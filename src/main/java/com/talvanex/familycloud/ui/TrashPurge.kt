/*
 * Posts the entry's numeric "id", as a Long, to the trash purge endpoint.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun purgeTrashItem(vm: AppViewModel, target: JsonElement): JsonElement =
    vm.service.requestJson("POST", "/api/files/trash/purge", jb("id" to num(target, "id").toLong()))
