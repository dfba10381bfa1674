// The files area of the stand-in server: folders and files kept as real files
// under the data folder's spaces, versions for optimistic concurrency, NFC names, the server trash
// and resumable tus uploads.
package com.talvanex.familycloud.stubs

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The files and tus routes. */
fun StubServer.filesRoutes() {
    router.get("/api/files/list") { call ->
        val space = call.query["space"].orEmpty()
        val path = call.query["path"].orEmpty()
        val dir = resolve(call, space, path)
        if (!dir.isDirectory) throw HttpError(404, "That folder isn't there any more.", "NOT_FOUND")
        val entries = dir.listFiles().orEmpty().filter { !it.name.startsWith(".") }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            .map { entryJson(it) }
        jsonReply(jsonOf("space" to space, "path" to path, "entries" to entries))
    }

    router.get("/api/files/download") { call ->
        val file = resolve(call, call.query["space"].orEmpty(), call.query["path"].orEmpty())
        if (!file.isFile) throw HttpError(404, "That file isn't there any more.", "NOT_FOUND")
        val headers = if (call.query["download"] == "1") mapOf("Content-Disposition" to "attachment; filename=\"${file.name}\"") else emptyMap()
        fileReply(file, mimeOf(file.name), headers)
    }

    router.post("/api/files/rename") { call ->
        val from = existing(call, call.body.string("space"), call.body.string("path"))
        val to = File(from.parentFile, cleanName(call.body.string("newName")))
        if (to.exists()) throw HttpError(409, "Something named \"${to.name}\" is already there.", "EXISTS")
        if (!from.renameTo(to)) throw HttpError(500, "The rename failed.")
        ok()
    }

    router.post("/api/files/move") { call ->
        val from = existing(call, call.body.string("space"), call.body.string("path"))
        checkVersion(from, call.body.stringOrNull("ifVersion")?.let { listOf(it) })
        val to = File(folder(call, call.body.string("toSpace"), call.body.string("toPath")), from.name)
        if (to.canonicalPath == from.canonicalPath) return@post ok()
        if (to.canonicalPath.startsWith(from.canonicalPath + File.separator)) throw HttpError(400, "A folder can't move into itself.")
        if (to.exists()) throw HttpError(409, "Something named \"${to.name}\" is already there.", "EXISTS")
        if (!from.renameTo(to)) throw HttpError(500, "The move failed.")
        ok()
    }

    router.post("/api/files/copy") { call ->
        val from = existing(call, call.body.string("space"), call.body.string("path"))
        checkVersion(from, (call.body["ifVersions"] as? JsonArray)?.map { (it as JsonPrimitive).content })
        val dest = folder(call, call.body.string("toSpace"), call.body.string("toPath"))
        if (dest.canonicalPath.startsWith(from.canonicalPath + File.separator) || dest.canonicalPath == from.canonicalPath)
            throw HttpError(400, "A folder can't be copied into itself.")
        // A copy never replaces: "a.txt" pasted where "a.txt" is becomes "a (2).txt".
        from.copyRecursively(freeName(dest, from.name))
        ok()
    }

    router.post("/api/files/delete") { call ->
        val space = call.body.string("space")
        val path = call.body.string("path")
        if (!toTrash(call.user, existing(call, space, path), space, path)) throw HttpError(500, "Couldn't move that to the trash.")
        ok()
    }

    router.get("/api/files/trash") { call ->
        val slots = File(dataDir, "trash/${call.user.username}").listFiles().orEmpty().filter { File(it, "meta.json").isFile }
        jsonReply(jsonOf("items" to slots.sortedByDescending { it.name }.map { Json.parseToJsonElement(File(it, "meta.json").readText()) }))
    }

    router.post("/api/files/folder") { call ->
        val dir = File(folder(call, call.body.string("space"), call.body.string("path")), cleanName(call.body.string("name")))
        if (dir.exists()) throw HttpError(409, "Something named \"${dir.name}\" is already there.", "EXISTS")
        dir.mkdir()
        ok()
    }

    router.post("/api/files/ensure-folder") { call ->
        val base = folder(call, call.body.string("space"), call.body.string("path"))
        val dir = call.body.string("relPath").split('/').filter { it.isNotEmpty() }.fold(base) { d, part -> File(d, cleanName(part)) }
        if (dir.isFile) throw HttpError(409, "A file named \"${dir.name}\" is in the way.", "EXISTS")
        dir.mkdirs()
        ok()
    }

    // The details sheet. A folder is measured in
    // the background: "measuring" until its files are counted, then "ready" with the sizes, kept
    // until the folder's own entries change.
    router.get("/api/files/details") { call ->
        val space = call.query["space"].orEmpty()
        val path = call.query["path"].orEmpty()
        val item = resolve(call, space, path).takeIf { it.exists() } ?: throw HttpError(404, "That item isn't there any more.", "NOT_FOUND")
        val created = Files.readAttributes(item.toPath(), BasicFileAttributes::class.java).creationTime().toMillis()
        val facts = mutableMapOf<String, Any?>(
            "space" to space, "path" to path, "name" to item.name.ifEmpty { space }, "kind" to if (item.isDirectory) "folder" else "file",
            "createdAt" to created, "modifiedAt" to item.lastModified(), "writable" to item.canWrite(),
        )
        if (item.isFile) facts += mapOf("state" to "ready", "size" to item.length())
        else facts += measure(item)
        jsonReply(jsonOf(*facts.toList().toTypedArray()))
    }

    tusRoutes()
}

private class Measure(val version: String, @Volatile var facts: Map<String, Any?> = mapOf("state" to "measuring"))
private val measures = java.util.concurrent.ConcurrentHashMap<String, Measure>()

/** A folder's measurement: started on the first ask (or after its entries change), read on the next. */
private fun measure(dir: File): Map<String, Any?> {
    val version = versionOf(dir)
    val m = measures.compute(dir.canonicalPath) { _, old -> old?.takeIf { it.version == version } ?: Measure(version).also { fresh ->
        thread(isDaemon = true) {
            val all = dir.walkTopDown().filter { it != dir && !it.name.startsWith(".") }.toList()
            fresh.facts = mapOf("state" to "ready", "size" to all.filter { it.isFile }.sumOf { it.length() },
                "files" to all.count { it.isFile }, "folders" to all.count { it.isDirectory }, "measuredAt" to System.currentTimeMillis())
        }
    } }!!
    return m.facts
}

// ---- tus 1.0.0: create, offset, append; the file lands in its folder when complete ----

private fun StubServer.tusRoutes() {
    val tusDir = File(dataDir, "tus").apply { mkdirs() }
    val tusHeaders = mapOf("Tus-Resumable" to "1.0.0")

    router.post("/api/tus") { call ->
        val length = call.header("Upload-Length")?.toLongOrNull()?.takeIf { it >= 0 } ?: throw HttpError(400, "Upload-Length is required.")
        val meta = call.header("Upload-Metadata").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.associate {
            it.substringBefore(' ') to String(Base64.getDecoder().decode(it.substringAfter(' ', "")), Charsets.UTF_8)
        }
        val name = cleanName(meta["filename"] ?: throw HttpError(400, "filename metadata is required."))
        val space = meta["space"] ?: throw HttpError(400, "space metadata is required.")
        val path = meta["path"].orEmpty()
        // Checked now so the client hears of a missing folder before sending any bytes.
        folder(call, space, path)
        val id = UUID.randomUUID().toString().replace("-", "")
        File(tusDir, "$id.json").writeText(jsonOf(
            "user" to call.user.username, "length" to length, "name" to name, "space" to space, "path" to path,
            "ifVersion" to meta["ifVersion"],
        ).toString())
        File(tusDir, "$id.part").writeBytes(ByteArray(0))
        if (length == 0L) finishUpload(call, tusDir, id)
        Reply(201, null, 0, tusHeaders + ("Location" to "/api/tus/$id"), null)
    }

    router.add("HEAD", "/api/tus/{id}") { call ->
        val (part, _) = upload(call, tusDir)
        Reply(200, null, 0, tusHeaders + mapOf("Upload-Offset" to part.length().toString(), "Cache-Control" to "no-store"), null)
    }

    router.add("PATCH", "/api/tus/{id}") { call ->
        val (part, info) = upload(call, tusDir)
        val offset = call.header("Upload-Offset")?.toLongOrNull() ?: throw HttpError(400, "Upload-Offset is required.")
        // The client must send from where the server is; a stale offset is refused, as tus says.
        if (offset != part.length()) throw HttpError(409, "Upload-Offset ${offset} does not match ${part.length()}.")
        val length = (info["length"] as JsonPrimitive).content.toLong()
        val bytes = call.bodyBytes
        if (offset + bytes.size > length) throw HttpError(400, "More bytes than Upload-Length.")
        part.appendBytes(bytes)
        // Read before a complete upload moves the part file away.
        val stored = part.length()
        if (stored == length) finishUpload(call, tusDir, call.param("id"))
        Reply(204, null, 0, tusHeaders + ("Upload-Offset" to stored.toString()), null)
    }
}

/** The upload's bytes so far and its record; 404 when unknown or another account's. */
private fun upload(call: Call, tusDir: File): Pair<File, JsonObject> {
    val id = call.param("id").takeIf { it.matches(Regex("[0-9a-f]{32}")) } ?: throw HttpError(404, "Unknown upload.")
    val record = File(tusDir, "$id.json")
    val part = File(tusDir, "$id.part")
    if (!record.isFile || !part.isFile) throw HttpError(404, "Unknown upload.")
    val info = Json.parseToJsonElement(record.readText()).jsonObject
    if ((info["user"] as JsonPrimitive).content != call.user.username) throw HttpError(404, "Unknown upload.")
    return part to info
}

/** Moves a complete upload into its folder; `ifVersion=absent` refuses to replace what is there. */
private fun StubServer.finishUpload(call: Call, tusDir: File, id: String) {
    val info = Json.parseToJsonElement(File(tusDir, "$id.json").readText()).jsonObject
    fun field(k: String) = (info[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    val target = File(folder(call, field("space")!!, field("path").orEmpty()), field("name")!!)
    if (field("ifVersion") == "absent" && target.exists()) {
        File(tusDir, "$id.part").delete(); File(tusDir, "$id.json").delete()
        throw HttpError(409, "\"${target.name}\" is already there.", "EXISTS")
    }
    if (target.isDirectory) throw HttpError(409, "A folder named \"${target.name}\" is already there.", "EXISTS")
    // Renamed in one step, so a reader never sees the file half written.
    if (!File(tusDir, "$id.part").renameTo(target)) throw HttpError(500, "The upload couldn't be stored.")
    // The record stays as the result of this upload id.
    File(tusDir, "$id.json").writeText(JsonObject(info + ("done" to JsonPrimitive(true))).toString())
}

// ---- helpers ----

private fun ok() = jsonReply(jsonOf("ok" to true))

/**
 * The server trash: [item] keeps its bytes under trash/<user>/<id>/ with where it came from
 * (meta.json), for the trash page to list and restore; false when it couldn't be moved.
 */
fun StubServer.toTrash(account: Account, item: File, space: String, path: String): Boolean {
    val id = System.currentTimeMillis() * 1000 + (0..999).random()
    val slot = File(dataDir, "trash/${account.username}/$id").apply { mkdirs() }
    val size = item.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    if (!item.renameTo(File(slot, item.name))) { slot.deleteRecursively(); return false }
    File(slot, "meta.json").writeText(jsonOf("id" to id, "name" to item.name, "space" to space, "path" to path, "size" to size).toString())
    return true
}

/** Names are kept in NFC, and a name is one path segment. */
private fun cleanName(name: String): String {
    val n = Normalizer.normalize(name.trim(), Normalizer.Form.NFC)
    if (n.isEmpty() || n == "." || n == ".." || '/' in n || '\\' in n || '\u0000' in n) throw HttpError(400, "That name can't be used.")
    return n
}

/** The file behind space + path, never outside the space's folder. "" is the space itself. */
private fun StubServer.resolve(call: Call, space: String, path: String): File {
    val root = spaceRoot(space, call.user).apply { mkdirs() }
    val parts = path.split('/').filter { it.isNotEmpty() }
    if (parts.any { it == "." || it == ".." }) throw HttpError(400, "That path can't be used.")
    return parts.fold(root) { dir, part -> File(dir, Normalizer.normalize(part, Normalizer.Form.NFC)) }
}

private fun StubServer.existing(call: Call, space: String, path: String): File {
    if (path.isEmpty()) throw HttpError(400, "The space itself can't be changed.")
    return resolve(call, space, path).takeIf { it.exists() } ?: throw HttpError(404, "That item isn't there any more.", "NOT_FOUND")
}

private fun StubServer.folder(call: Call, space: String, path: String): File =
    resolve(call, space, path).takeIf { it.isDirectory } ?: throw HttpError(404, "That folder isn't there any more.", "NOT_FOUND")

/** A changed item is refused with 409, so a paste staged from an older listing changes nothing. */
private fun checkVersion(item: File, expected: List<String>?) {
    if (expected != null && versionOf(item) !in expected)
        throw HttpError(409, "\"${item.name}\" changed since it was chosen.", "VERSION_CONFLICT")
}

/** A file's version follows its bytes; a folder's follows its direct entries. */
internal fun versionOf(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    if (f.isFile) f.inputStream().use { input ->
        val buf = ByteArray(65536)
        while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
    } else f.listFiles().orEmpty().sortedBy { it.name }.forEach { md.update("${it.name}:${it.isDirectory}:${it.length()}:${it.lastModified()}\n".toByteArray()) }
    return md.digest().take(12).joinToString("") { "%02x".format(it) }
}

private fun entryJson(f: File) = jsonOf(
    "name" to f.name, "isDir" to f.isDirectory, "size" to (if (f.isFile) f.length() else 0L),
    "mtime" to f.lastModified().toDouble(), "version" to versionOf(f),
)

private fun freeName(dir: File, name: String): File {
    var candidate = File(dir, name)
    val stem = name.substringBeforeLast('.', name)
    val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
    var n = 2
    while (candidate.exists()) candidate = File(dir, "$stem (${n++})$ext")
    return candidate
}

private fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"
    "mp4" -> "video/mp4"; "pdf" -> "application/pdf"; "txt", "md", "log" -> "text/plain; charset=utf-8"
    "json" -> "application/json"; else -> "application/octet-stream"
}
