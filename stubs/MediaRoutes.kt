// The video area of the stand-in server. The catalogue is built from the video
// files in the movies and tv spaces: a movie per file ("Heat (1995).mkv" → Heat, 1995), a series
// per folder of tv, its episodes from the files below it (season from a "Season N" folder or an
// S01E02 in the name). Each account's watch state is kept in dataDir/positions/<id>.json under
// "video". Playback tickets stand in for the media server's transcoding sessions: a ticket
// serves the stored file as a one-segment HLS stream until it is released. The seed file may hold
// what can't be read from the bytes here: "videos": {"<space>/<path>": {durationSeconds,
// segments:[{type, start, end}]}} (intro and outro markers). The Jellyfin web page is another
// program: connect keeps what it was asked and answers a link on the trusted video host.
package com.talvanex.familycloud.stubs

import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

private val VIDEO_FILES = setOf("mp4", "mkv", "mov", "avi", "webm", "m4v", "ts")

/** The host the app trusts for the video workspace (FamJellyfin, VideoWarmup). */
const val VIDEO_HOST = "videos.family.example"

/** A title of the catalogue and, for movies and episodes, the file that plays. */
class Title(val json: JsonObject, val file: File?, val key: String) {
    val id: String get() = json.stringOrNull("id")!!
}

/** A live playback ticket: whose it is and what it streams. */
class Ticket(val userId: Long, val itemId: String, val file: File)

fun StubServer.mediaRoutes() {
    val tickets = ConcurrentHashMap<String, Ticket>()
    val videoSeed = seed["videos"] as? JsonObject ?: JsonObject(emptyMap())
    fun seedOf(t: Title) = videoSeed[t.key] as? JsonObject ?: JsonObject(emptyMap())
    // Unknown length (nothing here reads the bytes) is given as one minute.
    fun durationOf(t: Title) = (seedOf(t)["durationSeconds"] as? JsonPrimitive)?.doubleOrNull ?: 60.0

    fun titles(): List<Title> {
        val movies = File(dataDir, "spaces/movies")
        val tv = File(dataDir, "spaces/tv")
        val out = mutableListOf<Title>()
        movies.walkTopDown().filter { it.isFile && it.extension.lowercase() in VIDEO_FILES }.forEach { f ->
            val rel = f.relativeTo(movies).invariantSeparatorsPath
            val (name, year) = titleAndYear(f.nameWithoutExtension)
            out += Title(item("movie-" + sha256(rel).take(12), "Movie", name, year, f), f, "movies/$rel")
        }
        tv.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name.lowercase() }.forEach { show ->
            val (name, year) = titleAndYear(show.name)
            out += Title(item("series-" + sha256(show.name).take(12), "Series", name, year, show), null, "tv/${show.name}")
            val files = show.walkTopDown().filter { it.isFile && it.extension.lowercase() in VIDEO_FILES }
                .sortedBy { it.relativeTo(show).invariantSeparatorsPath.lowercase() }.toList()
            files.forEachIndexed { i, f ->
                val rel = f.relativeTo(tv).invariantSeparatorsPath
                val code = Regex("[Ss](\\d+)[Ee](\\d+)").find(f.name)
                val season = code?.groupValues?.get(1)?.toInt()
                    ?: Regex("(\\d+)").find(f.parentFile.takeIf { it != show }?.name.orEmpty())?.value?.toInt() ?: 1
                val episode = code?.groupValues?.get(2)?.toInt() ?: (i + 1)
                // "Harbor Lights S01E02 The Pier" → "The Pier"; a bare code keeps the file name.
                val label = f.nameWithoutExtension.substringAfter(code?.value ?: "\u0000", f.nameWithoutExtension).trim(' ', '-', '.', '_').ifBlank { f.nameWithoutExtension }
                val ep = item("episode-" + sha256(rel).take(12), "Episode", label, year, f).plus(mapOf(
                    "seriesTitle" to JsonPrimitive(name), "season" to JsonPrimitive(season), "episode" to JsonPrimitive(episode),
                ))
                out += Title(JsonObject(ep), f, "tv/$rel")
            }
        }
        return out
    }

    fun stateFile(a: Account) = File(dataDir, "positions/${a.id}.json")
    fun positions(a: Account): JsonObject = stateFile(a).takeIf { it.isFile }?.let { Json.parseToJsonElement(it.readText()).jsonObject } ?: JsonObject(emptyMap())
    fun videoState(a: Account): List<JsonObject> = (positions(a)["video"] as? JsonArray).orEmpty().map { it.jsonObject }

    /** A title as this account sees it: the catalogue's fields plus its own watch state. */
    fun withState(t: Title, a: Account, rows: List<JsonObject> = videoState(a)): JsonObject {
        val s = rows.firstOrNull { it.stringOrNull("id") == t.id }
        val watched = s?.boolOrNull("watched") ?: false
        val position = (s?.get("positionSeconds") as? JsonPrimitive)?.doubleOrNull ?: 0.0
        val progress = if (watched) 1.0 else if (t.file != null) (position / durationOf(t)).coerceIn(0.0, 1.0) else 0.0
        return JsonObject(t.json + mapOf(
            "watchlist" to JsonPrimitive(s?.boolOrNull("watchlist") ?: false), "watched" to JsonPrimitive(watched),
            "progress" to JsonPrimitive(progress), "durationSeconds" to JsonPrimitive(if (t.file != null) durationOf(t) else 0.0),
        ))
    }
    fun find(id: String) = titles().firstOrNull { it.id == id } ?: throw HttpError(404, "That title isn't in the library any more.", "NOT_FOUND")

    router.get("/api/media/catalog") { call ->
        val rows = videoState(call.user)
        jsonReply(jsonOf("items" to titles().sortedByDescending { it.json.stringOrNull("addedDate") }.map { withState(it, call.user, rows) }))
    }
    router.get("/api/media/items/{id}") { call -> jsonReply(withState(find(call.param("id")), call.user)) }
    router.get("/api/media/state") { call -> jsonReply(jsonOf("items" to videoState(call.user))) }

    // A position, "watched", or the watchlist flag; the row keeps what it isn't sent.
    router.put("/api/media/items/{id}/state") { call ->
        val id = find(call.param("id")).id
        synchronized(this) {
            val all = positions(call.user)
            val rows = videoState(call.user).toMutableList()
            val old = rows.firstOrNull { it.stringOrNull("id") == id } ?: jsonOf("id" to id, "positionSeconds" to 0.0, "watched" to false, "watchlist" to false)
            val next = JsonObject(old + call.body.filterKeys { it in setOf("positionSeconds", "watched", "watchlist") } + ("updatedAt" to JsonPrimitive(System.currentTimeMillis())))
            rows.removeAll { it.stringOrNull("id") == id }
            rows.add(0, next)
            stateFile(call.user).parentFile.mkdirs()
            writeAtomically(stateFile(call.user), JsonObject(all + ("video" to JsonArray(rows))).toString())
        }
        jsonReply(jsonOf("ok" to true))
    }

    // Markers from the seed, and the episode after this one in its series, if any.
    router.get("/api/media/items/{id}/context") { call ->
        val all = titles()
        val t = all.firstOrNull { it.id == call.param("id") } ?: throw HttpError(404, "That title isn't in the library any more.", "NOT_FOUND")
        val series = t.json.stringOrNull("seriesTitle")
        val episodes = all.filter { series != null && it.json.stringOrNull("type") == "Episode" && it.json.stringOrNull("seriesTitle") == series }
            .sortedWith(compareBy({ it.json.longOrNull("season") }, { it.json.longOrNull("episode") }))
        val next = episodes.getOrNull(episodes.indexOfFirst { it.id == t.id } + 1)?.takeIf { episodes.any { e -> e.id == t.id } }
        jsonReply(jsonOf("itemId" to t.id, "durationSeconds" to durationOf(t), "segments" to (seedOf(t)["segments"] ?: JsonArray(emptyList())),
            "next" to (next?.let { withState(it, call.user) } ?: JsonNull)))
    }

    router.post("/api/media/items/{id}/playback") { call ->
        val t = find(call.param("id"))
        val file = t.file ?: throw HttpError(400, "A series plays by its episodes.", "NOT_PLAYABLE")
        val ticket = UUID.randomUUID().toString()
        tickets[ticket] = Ticket(call.user.id, t.id, file)
        playbackLog(ticket, "open", t.id)
        jsonReply(jsonOf("ticket" to ticket, "url" to "/api/media/playback/$ticket/main.m3u8",
            "audioTracks" to emptyList<Any>(), "selectedAudioTrack" to ""))
    }
    fun live(call: Call): Ticket = tickets[call.param("ticket")]?.takeIf { it.userId == call.user.id }
        ?: throw HttpError(404, "That playback has ended.", "NOT_FOUND")
    router.get("/api/media/playback/{ticket}/main.m3u8") { call ->
        val tk = live(call)
        val d = durationOf(find(tk.itemId))
        val list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:${Math.ceil(d).toLong()}\n" +
            "#EXTINF:$d,\nstream.${tk.file.extension.lowercase()}\n#EXT-X-ENDLIST\n"
        bytesReply(list.toByteArray(), "application/vnd.apple.mpegurl")
    }
    router.get("/api/media/playback/{ticket}/{segment}") { call ->
        val tk = live(call)
        playbackLog(call.param("ticket"), "stream", tk.itemId)
        fileReply(tk.file, if (tk.file.extension.lowercase() == "ts") "video/mp2t" else "video/${tk.file.extension.lowercase()}")
    }
    router.delete("/api/media/playback/{ticket}") { call ->
        tickets.remove(call.param("ticket"))?.let { playbackLog(call.param("ticket"), "release", it.itemId) }
        jsonReply(jsonOf("ok" to true))
    }

    // The workspace link: kept with who asked and for which title, answered on the trusted host.
    router.post("/api/media/jellyfin/connect") { call ->
        val code = UUID.randomUUID().toString()
        val item = call.body.stringOrNull("itemId")
        val log = File(dataDir, "jellyfin/connect.jsonl").apply { parentFile.mkdirs() }
        log.appendText(jsonOf("user" to call.user.username, "itemId" to item, "code" to code).toString() + "\n")
        jsonReply(jsonOf("url" to "https://$VIDEO_HOST/enter?code=$code" + (item?.let { "&item=$it" } ?: "")))
    }
}

/** What playback did, a line each ({ticket, event: open|stream|release, itemId}), for tests and runs. */
private fun StubServer.playbackLog(ticket: String, event: String, itemId: String) {
    val f = File(dataDir, "playback/log.jsonl").apply { parentFile.mkdirs() }
    synchronized(StubServer::class) { f.appendText(jsonOf("ticket" to ticket, "event" to event, "itemId" to itemId).toString() + "\n") }
}

/** "Heat (1995)" → ("Heat", 1995); no year gives 0. */
private fun titleAndYear(name: String): Pair<String, Int> {
    val m = Regex("^(.*?)[ ._]*\\((\\d{4})\\)\\s*$").find(name) ?: return name.trim() to 0
    return m.groupValues[1].trim() to m.groupValues[2].toInt()
}

private fun item(id: String, type: String, title: String, year: Int, f: File) = jsonOf(
    "id" to id, "type" to type, "title" to title, "year" to year, "genre" to "", "genres" to emptyList<Any>(),
    "overview" to "", "rating" to 0, "addedDate" to Instant.ofEpochMilli(f.lastModified()).toString(),
    "directors" to emptyList<Any>(), "cast" to emptyList<Any>(),
)
