// A stand-in for the family's home server, used by tests and local runs: what Home reads:
// storage usage computed from the account's files. The video and audio
// catalogues, their positions and playback are MediaRoutes.kt's and AudioRoutes.kt's; the admin
// hub and the update manifest and APK are served by AdminRoutes.kt and AuthRoutes.kt.
package com.talvanex.familycloud.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** File kinds as the storage card groups them, by extension. */
internal val CATEGORY = mapOf(
    "photos" to setOf("jpg", "jpeg", "png", "heic", "heif", "gif", "webp", "dng"),
    "videos" to setOf("mp4", "mkv", "mov", "avi", "webm", "m4v"),
    "audio" to setOf("mp3", "m4a", "m4b", "flac", "ogg", "opus", "wav", "aac"),
    "documents" to setOf("pdf", "txt", "md", "doc", "docx", "odt", "xls", "xlsx", "ods", "ppt", "pptx", "csv"),
)

fun StubServer.homeRoutes() {
    router.get("/api/storage/usage") { call ->
        val files = accounts.homeDir(call.user).walkTopDown().filter { it.isFile }.toList()
        val categories = (CATEGORY.keys + "other").associateWith { 0L }.toMutableMap()
        for (f in files) {
            val cat = CATEGORY.entries.firstOrNull { f.extension.lowercase() in it.value }?.key ?: "other"
            categories[cat] = categories.getValue(cat) + f.length()
        }
        jsonReply(jsonOf(
            "usageBytes" to files.sumOf { it.length() }, "quotaBytes" to call.user.quotaBytes,
            "refreshing" to false, "categories" to categories,
        ))
    }

    // The account page's "sign out other devices": every session of this account but the caller's.
    router.post("/api/sessions/revoke-others") { call ->
        jsonReply(jsonOf("ok" to true, "revokedOtherSessions" to accounts.revokeSessions(call.user.id, keep = call.token)))
    }
}
