// The audio area of the stand-in server. Music and audiobooks are folders of
// audio files: the family's in the music and books spaces, an account's own under its home's
// Music and Audiobooks folders (where an import puts them). A folder is an album or a book, its
// audio files the tracks or chapters in name order; a folder holding no audio but folders (an
// artist) names the artist of the albums in it. A book's .epub or .pdf is its ebook. Positions
// are kept in dataDir/positions/<id>.json under "audio", playlists in dataDir/playlists/<id>.json.
package com.talvanex.familycloud.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

private val AUDIO_FILES = setOf("mp3", "m4a", "m4b", "flac", "ogg", "opus", "wav", "aac")
private val EBOOKS = setOf("epub", "pdf")
private const val PAGE = 40

/** An album or book: its folder and whose it is ("mine" or "family"). */
class AudioItem(val kind: String, val dir: File, val scope: String, val artist: String) {
    val id: String get() = "$kind-" + sha256(dir.absolutePath).take(12)
    val tracks: List<File> get() = dir.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in AUDIO_FILES }.sortedBy { it.name.lowercase() }
    val ebook: File? get() = dir.listFiles().orEmpty().firstOrNull { it.isFile && it.extension.lowercase() in EBOOKS }
    fun trackId(f: File) = sha256(f.name).take(12)
}

fun StubServer.audioRoutes() {
    fun kindOf(call: Call) = call.param("kind").also { if (it != "music" && it != "books") throw HttpError(404, "No such library: $it", "NOT_FOUND") }
    fun familyRoot(kind: String) = File(dataDir, "spaces/$kind")
    fun mineRoot(kind: String, a: Account) = File(accounts.homeDir(a), if (kind == "music") "Music" else "Audiobooks")

    fun itemsIn(kind: String, root: File, scope: String): List<AudioItem> = root.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name.lowercase() }.flatMap { dir ->
        val subs = dir.listFiles().orEmpty().filter { it.isDirectory }
        val own = if (dir.listFiles().orEmpty().any { it.isFile } || subs.isEmpty()) listOf(AudioItem(kind, dir, scope, "")) else emptyList()
        own + subs.map { AudioItem(kind, it, scope, dir.name) }
    }
    fun items(kind: String, a: Account, scope: String?): List<AudioItem> =
        (if (scope != "family") itemsIn(kind, mineRoot(kind, a), "mine") else emptyList()) +
            (if (scope != "mine") itemsIn(kind, familyRoot(kind), "family") else emptyList())
    fun find(call: Call, kind: String) = items(kind, call.user, null).firstOrNull { it.id == call.param("id") }
        ?: throw HttpError(404, "That isn't in the library any more.", "NOT_FOUND")

    fun json(item: AudioItem) = jsonOf(
        "id" to item.id, "title" to item.dir.name, "artist" to item.artist, "scope" to item.scope, "local" to (item.scope == "mine"),
        "indexing" to false, "totalTracks" to item.tracks.size, "failedTracks" to 0,
        // Nothing here reads the bytes, so lengths are unknown (0).
        "tracks" to item.tracks.map { jsonOf("id" to item.trackId(it), "title" to it.nameWithoutExtension, "durationSeconds" to 0, "fileExtension" to it.extension.lowercase()) },
        "ebook" to item.ebook?.let { jsonOf("type" to it.extension.lowercase()) },
    )

    router.get("/api/audio/{kind}/catalog") { call ->
        val kind = kindOf(call)
        val all = items(kind, call.user, call.query["scope"] ?: "mine")
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        val next = offset + PAGE
        jsonReply(jsonOf("items" to all.drop(offset).take(PAGE).map { json(it) }, "nextOffset" to (if (next < all.size) next else 0), "serviceError" to ""))
    }
    router.get("/api/audio/{kind}/items/{id}") { call -> jsonReply(json(find(call, kindOf(call)))) }
    router.get("/api/audio/{kind}/items/{id}/tracks/{track}/stream") { call ->
        val item = find(call, kindOf(call))
        val f = item.tracks.firstOrNull { item.trackId(it) == call.param("track") } ?: throw HttpError(404, "No such track.", "NOT_FOUND")
        fileReply(f, audioMime(f))
    }
    router.get("/api/audio/books/items/{id}/ebook") { call ->
        val f = items("books", call.user, null).firstOrNull { it.id == call.param("id") }?.ebook ?: throw HttpError(404, "This book has no ebook.", "NOT_FOUND")
        fileReply(f, if (f.extension.lowercase() == "pdf") "application/pdf" else "application/epub+zip", mapOf("Content-Disposition" to "attachment; filename=\"${f.name}\""))
    }

    fun stateFile(a: Account) = File(dataDir, "positions/${a.id}.json")
    fun positions(a: Account): JsonObject = stateFile(a).takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()).jsonObject } ?: JsonObject(emptyMap())
    router.get("/api/audio/state") { call -> jsonReply(jsonOf("items" to (positions(call.user)["audio"] ?: JsonArray(emptyList())))) }
    // One row per item: the track and second to go back to.
    router.put("/api/audio/{kind}/items/{id}/state") { call ->
        val kind = kindOf(call)
        val id = find(call, kind).id
        synchronized(this) {
            val all = positions(call.user)
            val rows = (all["audio"] as? JsonArray).orEmpty().map { it.jsonObject }.filterNot { it.stringOrNull("itemId") == id }
            val row = jsonOf("kind" to kind, "itemId" to id, "trackId" to call.body.string("trackId"), "positionSeconds" to (call.body["positionSeconds"] ?: JsonPrimitive(0)), "updatedAt" to System.currentTimeMillis())
            stateFile(call.user).parentFile.mkdirs()
            writeAtomically(stateFile(call.user), JsonObject(all + ("audio" to JsonArray(listOf(row) + rows))).toString())
        }
        jsonReply(jsonOf("ok" to true))
    }

    fun playlistFile(a: Account) = File(dataDir, "playlists/${a.id}.json")
    fun playlists(a: Account): List<JsonObject> = playlistFile(a).takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()).jsonArray.map { p -> p.jsonObject } }.orEmpty()
    fun savePlaylists(a: Account, list: List<JsonObject>) { playlistFile(a).parentFile.mkdirs(); writeAtomically(playlistFile(a), JsonArray(list).toString()) }
    router.get("/api/audio/playlists") { call -> jsonReply(jsonOf("items" to playlists(call.user))) }
    router.post("/api/audio/playlists") { call ->
        val name = call.body.string("name").trim().ifEmpty { throw HttpError(400, "A playlist needs a name.") }
        val made = jsonOf("id" to "playlist-" + System.nanoTime(), "name" to name, "title" to name, "tracks" to (call.body["tracks"] ?: JsonArray(emptyList())))
        synchronized(this) { savePlaylists(call.user, playlists(call.user) + made) }
        jsonReply(made)
    }
    router.put("/api/audio/playlists/{id}") { call ->
        val id = call.param("id")
        synchronized(this) {
            val list = playlists(call.user)
            if (list.none { it.stringOrNull("id") == id }) throw HttpError(404, "No such playlist.", "NOT_FOUND")
            val name = call.body.string("name")
            savePlaylists(call.user, list.map { if (it.stringOrNull("id") == id) jsonOf("id" to id, "name" to name, "title" to name, "tracks" to (call.body["tracks"] ?: JsonArray(emptyList()))) else it })
        }
        jsonReply(jsonOf("ok" to true))
    }

    // Sharing copies one's own album or book into the family's space under the title asked for.
    router.post("/api/audio/{kind}/items/{id}/share") { call ->
        val kind = kindOf(call)
        val item = find(call, kind)
        if (item.scope != "mine") throw HttpError(400, "Only your own items can be shared.")
        val to = File(familyRoot(kind), (call.body.stringOrNull("title") ?: item.dir.name).replace('/', '_'))
        if (to.exists()) throw HttpError(409, "The family already has \"${to.name}\".", "EXISTS")
        item.dir.copyRecursively(to)
        jsonReply(jsonOf("ok" to true))
    }

    // An import makes the folder the app then uploads into (a path in the home space); files the
    // server already holds are copied there at once.
    router.post("/api/audio/{kind}/import") { call ->
        val kind = kindOf(call)
        val title = call.body.string("title").trim().replace('/', '_').ifEmpty { throw HttpError(400, "Give it a title.") }
        val dir = File(mineRoot(kind, call.user), title).apply { mkdirs() }
        (call.body["files"] as? JsonArray).orEmpty().map { it.jsonObject }.forEach { f ->
            val src = File(spaceRoot(f.string("space"), call.user), f.string("path"))
            if (!src.canonicalPath.startsWith(spaceRoot(f.string("space"), call.user).canonicalPath) || !src.isFile) throw HttpError(404, "${f.string("path")} isn't there.", "NOT_FOUND")
            src.copyTo(File(dir, src.name), overwrite = true)
        }
        jsonReply(jsonOf("path" to dir.relativeTo(accounts.homeDir(call.user)).invariantSeparatorsPath))
    }
}

private fun audioMime(f: File) = when (f.extension.lowercase()) {
    "mp3" -> "audio/mpeg"; "m4a", "m4b", "aac" -> "audio/mp4"; "flac" -> "audio/flac"
    "ogg", "opus" -> "audio/ogg"; "wav" -> "audio/wav"; else -> "application/octet-stream"
}
