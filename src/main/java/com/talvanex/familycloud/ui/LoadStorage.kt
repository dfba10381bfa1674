package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** Storage requests: admins get the admin list, members allowed the storage
 * page get the member list; anyone else gets an empty list. */
internal suspend fun loadStorage(s: Screen.App, vm: AppViewModel): JsonElement =
    when (allowed(Destination.STORAGE, s.me.isAdmin, s.me.access)) {
        // Without access this gives an empty items array. The gate is allowed() on STORAGE, not a
        // grant check as in loadRequests.
        false -> jb("items" to JsonArray(emptyList()))
        true -> vm.service.requestJson("GET", if (s.me.isAdmin) "/api/admin/storage/requests" else "/api/storage/requests")
    }
