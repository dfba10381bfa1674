// A stand-in for the family's home server, used by tests and local runs: what camera backup calls.
// A verification hashes the stored file in the account's home space on a
// thread of its own, and the app polls it until the hash is read through; its record is kept in
// dataDir/backup/verifications/<id>.json. Photo dates sent after a backup are kept in
// dataDir/backup/dates/<account>.json, and the date candidates are the "Camera Backup" files that
// have none yet. The upload itself and the folder go through FilesRoutes.kt.
package com.talvanex.familycloud.stubs

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

fun StubServer.backupRoutes() {
    val verifications = File(dataDir, "backup/verifications").apply { mkdirs() }
    val dates = File(dataDir, "backup/dates").apply { mkdirs() }

    /** The file a backup path (relative to the home space) names; null outside it or missing. */
    fun stored(call: Call, path: String): File? {
        val root = accounts.homeDir(call.user)
        val file = File(root, path).canonicalFile
        return file.takeIf { it.isFile && it.path.startsWith(root.canonicalPath + File.separator) }
    }

    fun record(id: String) = File(verifications, "$id.json")

    /** Reads the whole stored file; "confirmed" only when its size and SHA-256 are the phone's. */
    fun verify(file: File?, size: Long, sha256: String, progress: (Long) -> Unit = {}): String {
        if (file == null) return "missing"
        val md = MessageDigest.getInstance("SHA-256")
        var read = 0L
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n); read += n; progress(read) }
        }
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        return if (read == size && hex == sha256.lowercase()) "confirmed" else "mismatch"
    }

    router.post("/api/backup/verification") { call ->
        val path = call.body.string("path"); val size = call.body.longOrNull("size") ?: throw HttpError(400, "Missing field: size")
        val sha256 = call.body.string("sha256")
        val file = stored(call, path)
        val id = UUID.randomUUID().toString().replace("-", "")
        fun save(state: String, read: Long) = writeAtomically(record(id), jsonOf(
            "id" to id, "user" to call.user.username, "path" to path, "state" to state,
            "confirmed" to (state == "confirmed"), "readBytes" to read, "totalBytes" to size,
        ).toString())
        save("verifying", 0)
        Thread({ val state = verify(file, size, sha256) { save("verifying", it) }; save(state, file?.length() ?: 0) }, "stub-verify").apply { isDaemon = true }.start()
        jsonReply(Json.parseToJsonElement(record(id).readText()))
    }

    router.get("/api/backup/verification/{id}") { call ->
        val file = record(call.param("id").filter { it.isLetterOrDigit() })
        val saved = file.takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()).jsonObject }
        if (saved == null || saved.stringOrNull("user") != call.user.username) throw HttpError(404, "No such verification.", "NOT_FOUND")
        jsonReply(JsonObject(saved - "user" - "path"))
    }

    // The older whole-file check, answered at once.
    router.post("/api/backup/confirm") { call ->
        val size = call.body.longOrNull("size") ?: throw HttpError(400, "Missing field: size")
        jsonReply(jsonOf("confirmed" to (verify(stored(call, call.body.string("path")), size, call.body.string("sha256")) == "confirmed")))
    }

    fun datesOf(call: Call) = File(dates, "${call.user.username}.json")
    fun savedDates(call: Call): JsonObject =
        datesOf(call).takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()).jsonObject } ?: JsonObject(emptyMap())

    router.post("/api/gallery/dates") { call ->
        val path = call.body.string("path")
        if (stored(call, path) == null) throw HttpError(404, "That item isn't there any more.", "NOT_FOUND")
        synchronized(dates) { writeAtomically(datesOf(call), JsonObject(savedDates(call) + (path to call.body)).toString()) }
        jsonReply(jsonOf("ok" to true))
    }

    router.get("/api/gallery/date-candidates") { call ->
        val known = savedDates(call).keys
        val names = File(accounts.homeDir(call.user), "Camera Backup").listFiles().orEmpty()
            .filter { it.isFile && "Camera Backup/${it.name}" !in known }.map { it.name }.sorted()
        jsonReply(jsonOf("names" to names))
    }
}
