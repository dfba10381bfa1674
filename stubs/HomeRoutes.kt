// A stand-in for the family's home server, used by tests and local runs: what Home reads
// (shared/API.md): storage usage computed from the account's files, the video and audio
// catalogues built from the media spaces' folders, and the playback positions kept in
// dataDir/positions/<account>.json (empty until something is played). The admin hub and the
// update manifest and APK are served by AdminRoutes.kt and AuthRoutes.kt.
package com.talvanex.familycloud.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** File kinds as the storage card groups them, by extension. */
private val CATEGORY = mapOf(
    "photos" to setOf("jpg", "jpeg", "png", "heic", "heif", "gif", "webp", "dng"),
    "videos" to setOf("mp4", "mkv", "mov", "avi", "webm", "m4v"),
    "audio" to setOf("mp3", "m4a", "m4b", "flac", "ogg", "opus", "wav", "aac"),
    "documents" to setOf("pdf", "txt", "md", "doc", "docx", "odt", "xls", "xlsx", "ods", "ppt", "pptx", "csv"),
)
private val VIDEO = CATEGORY.getValue("videos")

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

    // Movies are the video files in the movies space; each folder of the tv space is a series.
    // Newest first, which is what Home's "new in the library" row shows.
    fun catalog(): List<JsonObject> {
        val movies = File(dataDir, "spaces/movies").walkTopDown().filter { it.isFile && it.extension.lowercase() in VIDEO }
            .map { it to jsonOf("id" to mediaId("movie", it.relativeTo(File(dataDir, "spaces/movies")).path), "type" to "Movie", "title" to it.nameWithoutExtension) }
        val shows = File(dataDir, "spaces/tv").listFiles().orEmpty().filter { it.isDirectory }
            .map { it to jsonOf("id" to mediaId("series", it.name), "type" to "Series", "title" to it.name) }
        return (movies + shows).sortedByDescending { it.first.lastModified() }.map { it.second }.toList()
    }
    router.get("/api/media/catalog") { jsonReply(jsonOf("items" to catalog())) }
    router.get("/api/media/items/{id}") { call ->
        jsonReply(catalog().firstOrNull { it.stringOrNull("id") == call.param("id") } ?: throw HttpError(404, "No such title.", "NOT_FOUND"))
    }

    fun positions(a: Account): JsonObject {
        val f = File(dataDir, "positions/${a.id}.json")
        return if (f.isFile) Json.parseToJsonElement(f.readText()).jsonObject else JsonObject(emptyMap())
    }
    router.get("/api/media/state") { call ->
        jsonReply(jsonOf("items" to ((positions(call.user)["video"] as? JsonArray) ?: JsonArray(emptyList()))))
    }
    router.get("/api/audio/state") { call ->
        jsonReply(jsonOf("items" to ((positions(call.user)["audio"] as? JsonArray) ?: JsonArray(emptyList()))))
    }
}

/** A stable id from a title's place in its space, e.g. movie:Heat.mkv → "movie-4f1c…". */
private fun mediaId(kind: String, path: String) = "$kind-" + sha256(path).take(12)
