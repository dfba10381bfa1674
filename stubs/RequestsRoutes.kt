// Media requests for the stand-in server. Requests are
// data: kept in dataDir/requests.json with who asked, their reason, the state and the admin's reply.
// Discover and audio search answer from the titles the server knows: the movie files, series,
// album and book folders of its media spaces (the books space, as the audio library reads), and the seed's "discover" list. Acquisition,
// releases, grabs, indexer sources, Jellyfin access and clean-up are commands to programs this
// stand-in does not run: each is kept in dataDir/acquisition.json as sent and reported back, and a
// grabbed or acquired title shows among the downloads to follow. The indexer sources themselves are
// the server's set-up, read from dataDir/indexers.json.
package com.talvanex.familycloud.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** A title the server can offer: the discover/search row the app reads. */
private fun offer(kind: String, name: String, seasons: List<Int> = emptyList()): JsonObject {
    val year = Regex("\\((\\d{4})\\)").find(name)?.groupValues?.get(1)?.toInt() ?: 0
    val title = name.replace(Regex("\\s*\\(\\d{4}\\)"), "").trim()
    // The provider id is a number (the app sends it back as a Long): the first hex digits of the name's hash.
    return jsonOf("providerId" to sha256("$kind/$title").take(12).toLong(16), "title" to title, "year" to year,
        "overview" to "", "poster" to "", "subtitle" to kind, "kind" to kind, "seasons" to seasons.map { jsonOf("number" to it) })
}

private fun StubServer.offers(kind: String): List<JsonObject> {
    val spaces = File(dataDir, "spaces")
    val found = when (kind) {
        "movie" -> File(spaces, "movies").walkTopDown().filter { it.isFile }.map { offer(kind, it.nameWithoutExtension) }.toList()
        "tv" -> File(spaces, "tv").listFiles().orEmpty().filter { it.isDirectory }.map { show ->
            offer(kind, show.name, show.listFiles().orEmpty().mapNotNull { Regex("(\\d+)").find(it.name)?.value?.toInt() }.distinct().sorted().ifEmpty { listOf(1) })
        }
        "music" -> File(spaces, "music").walkTopDown().filter { it.isDirectory && it.listFiles().orEmpty().any(File::isFile) }.map { offer(kind, it.name) }.toList()
        else -> File(spaces, "books").listFiles().orEmpty().filter { it.isDirectory }.map { offer(kind, it.name) }
    }
    val seeded = (seed["discover"] as? JsonArray).orEmpty().map { it.jsonObject }.filter { it.stringOrNull("kind") == kind }.map { offer(kind, it.string("title")) }
    return (found + seeded).distinctBy { it["providerId"] }
}

fun StubServer.requestsRoutes() {
    val file = File(dataDir, "requests.json")
    val sent = File(dataDir, "acquisition.json")
    fun requests(): MutableList<JsonObject> =
        if (file.isFile) Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }.toMutableList() else mutableListOf()
    fun save(list: List<JsonObject>) = file.writeText(JsonArray(list).toString())
    fun commands(): MutableList<JsonObject> =
        if (sent.isFile) Json.parseToJsonElement(sent.readText()).jsonArray.map { it.jsonObject }.toMutableList() else mutableListOf()
    // A command is kept as sent, with what it was sent to; the list is the stand-in's whole report.
    fun keep(call: Call, what: String): JsonObject = synchronized(this) {
        val entry = jsonOf("id" to (commands().size + 1).toString(), "what" to what, "path" to call.exchange.requestURI.path,
            "body" to call.body, "by" to call.user.username)
        commands().also { it += entry; sent.writeText(JsonArray(it).toString()) }
        entry
    }
    fun update(id: String, change: (JsonObject) -> JsonObject?): JsonObject? = synchronized(this) {
        val list = requests()
        val i = list.indexOfFirst { it.string("id") == id }.takeIf { it >= 0 } ?: throw HttpError(404, "That request is gone.", "NOT_FOUND")
        val next = change(list[i])
        if (next == null) list.removeAt(i) else list[i] = next
        save(list); next
    }
    fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { (k, v) -> k to toJson(v) })
    // The indexer sources the admin has set up for the downloaders, one JSON list in the data folder.
    val sourcesFile = File(dataDir, "indexers.json")
    fun sources(): List<JsonObject> = if (sourcesFile.isFile) Json.parseToJsonElement(sourcesFile.readText()).jsonArray.map { it.jsonObject } else emptyList()
    // What a kept acquire or grab was for: the title of the acquired match, or of the grabbed release's title.
    fun titleOf(c: JsonObject, all: List<JsonObject>): String {
        val kind = c.string("path").removePrefix("/api/admin/media/acquisition/").substringBefore('/')
        val acquired = if (c.string("what") == "grab") all.firstOrNull { it.string("id") == c.string("path").split('/').getOrNull(6) } else c
        val providerId = (acquired?.get("body") as? JsonObject)?.stringOrNull("providerId")
        return offers(kind).firstOrNull { it["providerId"].toString() == providerId }?.string("title") ?: providerId.orEmpty()
    }
    fun find(kind: String, providerId: String) = offers(kind).firstOrNull { it["providerId"].toString() == providerId }
        ?: throw HttpError(404, "No such title.", "NOT_FOUND")

    router.get("/api/media/discover") { call ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        jsonReply(jsonOf("items" to offers(call.query["kind"] ?: "movie").filter { q in it.string("title").lowercase() }))
    }
    router.get("/api/media/discover/{kind}/{id}") { call -> jsonReply(find(call.param("kind"), call.param("id"))) }
    router.get("/api/media/audio-search") { call ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        jsonReply(jsonOf("items" to offers(call.query["kind"] ?: "music").filter { q in it.string("title").lowercase() }))
    }
    router.get("/api/media/audio-items/{id}") { call ->
        jsonReply(listOf("music", "audiobook").firstNotNullOfOrNull { k -> offers(k).firstOrNull { it["providerId"].toString() == call.param("id") } }
            ?: throw HttpError(404, "No such title.", "NOT_FOUND"))
    }

    // A request the admin reviews; a music or audiobook request also names its audio request id
    // (audioId), which the admin's acquisition sends back as its requestId.
    fun file(call: Call, title: String, kind: String, providerId: Long?, audio: Boolean): JsonObject = synchronized(this) {
        val list = requests()
        val id = (list.maxOfOrNull { it.string("id").toLong() } ?: 0) + 1
        val r = jsonOf("id" to id.toString(), "title" to title, "kind" to kind, "year" to "", "provider" to "", "providerId" to providerId,
            "status" to "pending", "acquiredId" to "", "note" to call.body.stringOrNull("note").orEmpty(), "reviewNote" to "",
            "userId" to call.user.id, "username" to call.user.username, "createdAt" to System.currentTimeMillis())
        (if (audio) r.with("audioId" to id) else r).also { save(list + it) }
    }
    router.post("/api/media/requests") { call ->
        val b = call.body
        val title = b.stringOrNull("title")?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(400, "Missing field: title")
        jsonReply(file(call, title, b.stringOrNull("kind") ?: "movie", b.longOrNull("providerId"), false))
    }
    router.get("/api/media/requests") { call -> jsonReply(jsonOf("items" to requests().filter { it.longOrNull("userId") == call.user.id })) }
    router.get("/api/media/requests/{id}") { call ->
        jsonReply(requests().firstOrNull { it.string("id") == call.param("id") && it.longOrNull("userId") == call.user.id } ?: throw HttpError(404, "That request is gone.", "NOT_FOUND"))
    }
    // How far a member's acquired title has come. No downloader runs here, so what was sent stays
    // "sent", and what is imported is what its media space holds under the title (one file a movie,
    // the show's folder for a series).
    router.get("/api/media/requests/{id}/progress") { call ->
        val r = requests().firstOrNull { it.string("id") == call.param("id") && it.longOrNull("userId") == call.user.id } ?: throw HttpError(404, "That request is gone.", "NOT_FOUND")
        val spaces = File(dataDir, "spaces")
        val held = if (r.string("kind") == "tv") File(spaces, "tv/${r.string("title")}").walkTopDown().count { it.isFile }
            else File(spaces, "movies").walkTopDown().count { it.isFile && offer("movie", it.nameWithoutExtension).string("title") == r.string("title") }
        jsonReply(jsonOf("state" to "sent", "imported" to held, "total" to maxOf(held, 1)))
    }
    router.get("/api/admin/media/requests", Access.ADMIN) { _ -> jsonReply(jsonOf("items" to requests())) }
    // The admin's review: a state and the reply the member reads.
    router.put("/api/admin/media/requests/{id}", Access.ADMIN) { call ->
        val status = call.body.stringOrNull("status")
        if (status !in listOf("approved", "declined")) throw HttpError(400, "A review approves or declines.")
        jsonReply(update(call.param("id")) { it.with("status" to status, "reviewNote" to call.body.stringOrNull("note").orEmpty()) }!!)
    }
    // approve / reject by the admin; delete also by the member who asked, while it still waits.
    router.post("/api/admin/media/requests/{id}/{action}", Access.USER) { call ->
        val action = call.param("action")
        update(call.param("id")) { r ->
            val own = r.longOrNull("userId") == call.user.id && r.string("status") == "pending"
            if (!call.user.isAdmin && !(action == "delete" && own)) throw HttpError(403, "Only an admin can do that.", "FORBIDDEN")
            when (action) {
                "approve" -> r.with("status" to "approved")
                "reject" -> r.with("status" to "declined")
                "delete" -> null
                "verify" -> { keep(call, "verify"); r }
                else -> throw HttpError(404, "No such action.", "NOT_FOUND")
            }
        }
        jsonReply(jsonOf("ok" to true))
    }

    // ── commands: kept and reported back ──
    router.get("/api/admin/media/acquisition/options", Access.ADMIN) { _ ->
        jsonReply(jsonOf("profiles" to listOf(jsonOf("id" to 1, "name" to "Any")), "roots" to listOf(jsonOf("id" to 1, "name" to File(dataDir, "spaces").path))))
    }
    router.get("/api/admin/media/audio-options", Access.ADMIN) { _ ->
        jsonReply(jsonOf("profiles" to listOf(jsonOf("id" to 1, "name" to "Any")), "roots" to listOf(jsonOf("id" to 1, "name" to File(dataDir, "spaces/music").path))))
    }
    router.post("/api/admin/media/acquisition/{kind}", Access.ADMIN) { call ->
        val entry = keep(call, "acquire")
        call.body.stringOrNull("requestId")?.let { id -> update(id) { it.with("status" to "approved", "acquiredId" to entry.string("id")) } }
        jsonReply(entry)
    }
    fun audioItem(providerId: String?) = listOf("music", "audiobook").firstNotNullOfOrNull { k -> offers(k).firstOrNull { it["providerId"].toString() == providerId } }
    // The admin's acquisition; sent for a member's request, it settles that request.
    router.post("/api/admin/media/audio-acquire", Access.ADMIN) { call ->
        val entry = keep(call, "audio-acquire")
        call.body.longOrNull("requestId")?.let { id -> update(id.toString()) { it.with("status" to "approved", "acquiredId" to entry.string("id")) } }
        jsonReply(entry)
    }
    // A member's album or book is a request for the admin to review, like a video one.
    router.post("/api/media/audio-requests") { call ->
        val item = audioItem(call.body.stringOrNull("id")) ?: throw HttpError(404, "No such title.", "NOT_FOUND")
        jsonReply(file(call, item.string("title"), item.string("kind"), item.longOrNull("providerId"), true))
    }
    // No indexer runs here: a release search is kept as sent, and each enabled source offers the
    // book itself, as one release named after it; without sources there is nothing to pick.
    router.post("/api/admin/media/audio-items/{id}/release-search", Access.ADMIN) { call ->
        jsonReply(jsonOf("jobId" to keep(call, "audio-release-search").string("id")))
    }
    router.get("/api/admin/media/audio-release-search/{id}", Access.ADMIN) { call ->
        val job = commands().firstOrNull { it.string("what") == "audio-release-search" && it.string("id") == call.param("id") }
            ?: throw HttpError(404, "No such search.", "NOT_FOUND")
        val title = audioItem(job.string("path").split('/')[5])?.string("title").orEmpty()
        jsonReply(jsonOf("state" to "done", "issues" to emptyList<String>(), "items" to sources().filter { it.boolOrNull("enabled") != false }.map { source ->
            jsonOf("token" to "${source.string("id")}-${job.string("id")}", "title" to title, "indexer" to source.string("name"), "format" to "", "language" to "", "size" to 0, "seeders" to "")
        }))
    }
    // "Search again" for a download: kept as sent, and answered with the sources it goes to.
    router.post("/api/admin/media/audio-requests/{id}/search", Access.ADMIN) { call ->
        jsonReply(keep(call, "audio-search").with("indexers" to sources().filter { it.boolOrNull("enabled") != false }.map { it.string("name") }))
    }
    // What was acquired shows among the downloads to follow, in the state it was sent; its audioId
    // is the member's request it settled, else the acquisition itself.
    router.get("/api/media/audio-downloads") { call ->
        val kind = call.query["kind"]
        jsonReply(jsonOf("items" to commands().filter { it.string("what") == "audio-acquire" }.mapNotNull { c ->
            val body = c["body"] as JsonObject
            audioItem(body.stringOrNull("id"))?.takeIf { kind == null || it.string("kind") == kind }?.let {
                jsonOf("id" to c.string("id"), "audioId" to (body.stringOrNull("requestId") ?: c.string("id")), "acquiredId" to c.string("id"),
                    "title" to it.string("title"), "kind" to it.string("kind"), "scope" to "",
                    "format" to "", "state" to "sent", "totalBytes" to 0, "submissionPending" to 0, "messages" to emptyList<String>())
            }
        }))
    }
    // The downloaders' own health messages, which no program here raises: dataDir/acquisition-issues.json,
    // {"movie": ["…"], "tv": […]}, lists them under each service.
    val issuesFile = File(dataDir, "acquisition-issues.json")
    router.get("/api/admin/media/acquisition/status", Access.ADMIN) { _ ->
        val issues = if (issuesFile.isFile) Json.parseToJsonElement(issuesFile.readText()).jsonObject else JsonObject(emptyMap())
        val grabs = commands().filter { it.string("what") in listOf("acquire", "grab") }
        val all = commands()
        jsonReply(jsonOf("indexers" to jsonOf("items" to sources(), "health" to emptyList<String>(), "issues" to emptyList<String>()),
            "services" to listOf("movie", "tv").map { kind ->
            jsonOf("id" to kind, "key" to kind, "kind" to kind, "label" to kind, "name" to kind, "noun" to kind, "subtitle" to "", "indexers" to emptyList<String>(), "issues" to (issues[kind] as? JsonArray).orEmpty(),
                "items" to grabs.filter { it.string("path").removePrefix("/api/admin/media/acquisition/").substringBefore('/') == kind }.map { jsonOf("id" to it.string("id"), "title" to titleOf(it, all), "state" to "sent", "canControl" to false, "canImport" to false) })
        }))
    }
    // Tracked titles: what was sent for acquisition, with the last monitoring it was sent.
    router.get("/api/admin/media/acquisition/titles", Access.ADMIN) { call ->
        val kind = call.query["kind"] ?: "movie"
        val all = commands()
        jsonReply(jsonOf("items" to all.filter { it.string("what") == "acquire" && it.string("path").endsWith("/$kind") }.map { c ->
            val body = c["body"] as JsonObject
            val monitor = all.lastOrNull { it.string("what") == "monitor" && it.string("path").contains("/$kind/${c.string("id")}/") }?.get("body") as? JsonObject
            val watched = (monitor?.get("monitoredSeasons") as? JsonArray)?.map { it.toString().toInt() }
            jsonOf("serviceId" to c.string("id"), "title" to (offers(kind).firstOrNull { it["providerId"].toString() == body.stringOrNull("providerId") }?.string("title") ?: body.stringOrNull("providerId")),
                "state" to "sent", "imported" to 0, "total" to 0, "monitored" to (monitor?.boolOrNull("monitored") ?: true),
                "downloads" to all.count { it.string("what") == "grab" && it.string("path").contains("/$kind/${c.string("id")}/") },
                "searches" to all.count { it.string("what") == "search" && it.string("path").contains("/$kind/${c.string("id")}/") }, "issues" to emptyList<String>(),
                "seasons" to (body["seasons"] as? JsonArray).orEmpty().map { n -> jsonOf("number" to n, "monitored" to (watched?.contains(n.toString().toInt()) ?: true), "imported" to 0, "total" to 0) })
        }))
    }
    router.post("/api/admin/media/acquisition/{kind}/{serviceId}/search", Access.ADMIN) { call -> jsonReply(keep(call, "search")) }
    // No indexer runs here: each enabled source offers the tracked title itself, as one release
    // named after it, so without sources there is nothing to grab. A source may carry the quality
    // its releases come in and the rejections the downloader gives them; one with rejections isn't allowed.
    router.get("/api/admin/media/acquisition/{kind}/{serviceId}/releases", Access.ADMIN) { call ->
        val all = commands()
        val title = all.firstOrNull { it.string("what") == "acquire" && it.string("id") == call.param("serviceId") }?.let { titleOf(it, all) }
        jsonReply(jsonOf("items" to if (title == null) emptyList() else sources().filter { it.boolOrNull("enabled") != false }.map { source ->
            jsonOf("token" to "${source.string("id")}-${call.param("serviceId")}", "title" to title, "indexer" to source.string("name"),
                "protocol" to source.string("protocol"), "languages" to "", "sizeBytes" to 0, "seasonPackSuspect" to false,
                "quality" to source.stringOrNull("quality").orEmpty(), "size" to 0, "rejections" to (source["rejections"] as? JsonArray).orEmpty(),
                "allowed" to (source["rejections"] as? JsonArray).isNullOrEmpty())
        }))
    }
    router.post("/api/admin/media/acquisition/{kind}/{serviceId}/releases", Access.ADMIN) { call -> jsonReply(keep(call, "release")) }
    router.post("/api/admin/media/acquisition/{kind}/{serviceId}/releases/grab", Access.ADMIN) { call -> keep(call, "grab"); jsonReply(jsonOf("imported" to false)) }
    router.add("PATCH", "/api/admin/media/acquisition/{kind}/{serviceId}/monitor", Access.ADMIN) { call -> jsonReply(keep(call, "monitor")) }
    router.post("/api/admin/media/sync", Access.ADMIN) { call -> jsonReply(keep(call, "library-sync")) }
    router.post("/api/admin/media/acquisition/sources/sync", Access.ADMIN) { call -> jsonReply(keep(call, "sync")) }
    router.post("/api/admin/media/acquisition/sources/{id}/test", Access.ADMIN) { call -> keep(call, "test"); jsonReply(jsonOf("message" to "Sent to source ${call.param("id")}")) }
    // Video access: who may download from the video server. Jellyfin is not run here, so the
    // family's members are listed with the last choice the admin sent for each. Its version is the
    // one dataDir/services.json holds installed for "jellyfin", its libraries the video spaces there are.
    router.get("/api/admin/media/jellyfin", Access.ADMIN) { _ ->
        val all = commands()
        val version = services().firstOrNull { it.stringOrNull("name") == "jellyfin" }?.stringOrNull("installed").orEmpty()
        val libraries = listOf("movies", "tv").filter { File(dataDir, "spaces/$it").isDirectory }.map { jsonOf("name" to it) }
        jsonReply(jsonOf("status" to "Not connected", "configured" to false, "version" to version, "libraries" to libraries, "people" to accounts.all().map { a ->
            val last = all.lastOrNull { it.string("what") == "video-download" && it.string("path").endsWith("/${a.id}") }
            // Access is linked once the admin has sent a choice for this member.
            val access = all.lastOrNull { it.string("what") == "video-access" && (it["body"] as? JsonObject)?.longOrNull("userId") == a.id }
            jsonOf("userId" to a.id, "name" to a.displayName.ifBlank { a.username }, "displayName" to a.displayName.ifBlank { a.username },
                "allowDownloadVideos" to ((last?.get("body") as? JsonObject)?.boolOrNull("enabled") ?: false),
                "linked" to (access != null), "enabled" to ((access?.get("body") as? JsonObject)?.boolOrNull("enabled") ?: false), "accountDisabled" to a.disabled)
        }))
    }
    router.post("/api/admin/media/jellyfin/download/{userId}", Access.ADMIN) { call -> jsonReply(keep(call, "video-download")) }
    router.post("/api/admin/media/jellyfin/access", Access.ADMIN) { call -> jsonReply(keep(call, "video-access")) }
    // Clean-up: the download client's own list is its set-up here, dataDir/downloads.json (hash,
    // name, state finished or stuck, bytes, ...). A clean-up is kept as sent, and what it named
    // leaves the list, as the client would delete it.
    val downloadsFile = File(dataDir, "downloads.json")
    fun downloads(): List<JsonObject> = if (downloadsFile.isFile) Json.parseToJsonElement(downloadsFile.readText()).jsonArray.map { it.jsonObject } else emptyList()
    router.get("/api/admin/cleanup/downloads", Access.ADMIN) { _ ->
        val all = downloads()
        jsonReply(jsonOf("message" to "", "finished" to all.filter { it.stringOrNull("state") == "finished" }, "stuck" to all.filter { it.stringOrNull("state") == "stuck" }))
    }
    router.post("/api/admin/cleanup/downloads", Access.ADMIN) { call ->
        if (call.body.boolOrNull("confirmed") != true) throw HttpError(400, "A clean-up must be confirmed.")
        val named = (call.body["items"] as? JsonArray).orEmpty().map { it.jsonObject.string("hash") }.toSet()
        synchronized(this) { downloadsFile.writeText(JsonArray(downloads().filter { it.string("hash") !in named }).toString()) }
        jsonReply(keep(call, "cleanup"))
    }
    router.post("/api/admin/media/acquisition/{kind}/downloads/{id}/{action}", Access.ADMIN) { call -> jsonReply(keep(call, call.param("action"))) }
}
