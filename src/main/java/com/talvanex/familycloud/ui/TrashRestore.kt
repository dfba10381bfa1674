/*
 * Posts the item's numeric "id", as a Long, to the trash restore endpoint.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

suspend fun restoreTrashItem(vm: AppViewModel, item: JsonElement): JsonElement =
    vm.service.requestJson("POST", "/api/files/trash/restore", jb("id" to num(item, "id").toLong()))
