package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** Media requests: admins get the admin list, members need the "requests" grant; anyone else gets an empty list. */
internal suspend fun loadRequests(s: Screen.App, vm: AppViewModel): JsonElement = when (!s.me.isAdmin && !grants(s.me.access, "requests")) {
    // Returns the same items shape with an empty array, so callers need no separate no-access
    // case.
    true -> jb("items" to JsonArray(emptyList()))
    false -> vm.service.requestJson("GET", if (s.me.isAdmin) "/api/admin/media/requests" else "/api/media/requests")
}
