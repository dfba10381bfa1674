// The sync area of the stand-in server: the guarded folder create and delete a
// location transfer makes, and the result of a finished tus upload, on the spaces' real files.
package com.talvanex.familycloud.stubs

import java.io.File
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** /api/sync/mutate and /api/sync/result/{id}. */
fun StubServer.syncRoutes() {
    router.post("/api/sync/mutate") { call ->
        val space = call.body.string("space")
        val path = call.body.string("path")
        val expected = call.body.string("ifVersion")
        if (path.isEmpty()) throw HttpError(400, "The space itself can't be changed.")
        val item = syncFile(call, space, path)
        when (call.body.string("action")) {
            // "absent" is the only version a new folder may be made over.
            "mkdir" -> {
                if (expected != "absent" || item.exists()) throw HttpError(409, "\"${item.name}\" is already there.", "EXISTS")
                if (!item.parentFile.isDirectory) throw HttpError(404, "That folder isn't there any more.", "NOT_FOUND")
                item.mkdir()
            }
            // A delete names the version it saw, so an item changed since is kept.
            "delete" -> {
                if (!item.exists()) throw HttpError(404, "That item isn't there any more.", "NOT_FOUND")
                if (versionOf(item) != expected) throw HttpError(409, "\"${item.name}\" changed since it was chosen.", "VERSION_CONFLICT")
                if (item.isDirectory && item.list().orEmpty().isNotEmpty()) throw HttpError(409, "\"${item.name}\" is not empty.", "NOT_EMPTY")
                item.delete()
            }
            else -> throw HttpError(400, "Unknown action.", "BAD_REQUEST")
        }
        jsonReply(jsonOf("ok" to true, "version" to if (item.exists()) versionOf(item) else null))
    }

    // What a finished upload left: its space, its path and the version of the file there now.
    router.get("/api/sync/result/{id}") { call ->
        val id = call.param("id").takeIf { it.matches(Regex("[0-9a-f]{32}")) } ?: throw HttpError(404, "Unknown upload.")
        val record = File(dataDir, "tus/$id.json").takeIf { it.isFile } ?: throw HttpError(404, "Unknown upload.")
        val info = Json.parseToJsonElement(record.readText()).jsonObject
        fun field(k: String) = (info[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (field("user") != call.user.username || info["done"] == null) throw HttpError(404, "That upload has not finished.", "NOT_FOUND")
        val path = listOfNotNull(field("path")?.takeIf { it.isNotEmpty() }, field("name")).joinToString("/")
        val file = syncFile(call, field("space")!!, path)
        if (!file.isFile) throw HttpError(404, "That file isn't there any more.", "NOT_FOUND")
        jsonReply(jsonOf("space" to field("space"), "path" to path, "version" to versionOf(file)))
    }
}

/** The file behind space + path, never outside the space's folder. */
private fun StubServer.syncFile(call: Call, space: String, path: String): File {
    val parts = path.split('/')
    if (parts.any { it.isEmpty() || it == "." || it == ".." }) throw HttpError(400, "That path can't be used.")
    return parts.fold(spaceRoot(space, call.user)) { dir, part -> File(dir, Normalizer.normalize(part, Normalizer.Form.NFC)) }
}
