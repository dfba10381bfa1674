// The photos area's sharing: an album's members with their roles, and share
// jobs that really copy. A share copies the photos into the family space under
// "Shared albums/<name>", so every member reaches the files, and makes an album of the copies
// that only the people it names may open. Jobs run on their own thread: queued, copying,
// indexing, then ready, or failed (a photo gone, or stopped); a retry copies what is still missing.
package com.talvanex.familycloud.stubs

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/** One share job; its fields are read by the jobs list while the worker thread writes them. */
class ShareJob(val id: String, val owner: Long, val album: Album, val sources: List<Photo>, val folder: File) {
    @Volatile var state = "queued"
    @Volatile var copied = 0
    @Volatile var indexed = 0
    @Volatile var error = ""
    @Volatile var stop = false
}

fun StubServer.photoSharingRoutes() {
    val store = photos
    val jobs = mutableListOf<ShareJob>()

    fun longs(call: Call, key: String) = (call.body[key] as? JsonArray).orEmpty().map { it.jsonPrimitive.content.toLong() }.toSet()
    fun members(a: Album) = (a.viewers.map { it to "viewer" } + a.editors.map { it to "editor" }).mapNotNull { (id, role) ->
        accounts.byId(id)?.let { jsonOf("id" to id, "name" to it.displayName, "role" to role) }
    }
    fun ownAlbum(call: Call): Album = synchronized(store) { store.albums.firstOrNull { it.id == call.param("id") } }
        ?.takeIf { it.owner == call.user.id || call.user.id in it.editors } ?: throw HttpError(404, "No such album.", "NOT_FOUND")

    /** Copies what is not yet copied; a source that is gone or a stop fails the job. */
    fun run(job: ShareJob) = Thread {
        job.state = "copying"; job.error = ""; job.stop = false
        for (photo in job.sources.drop(job.copied)) {
            while (store.holdCopies && !job.stop) Thread.sleep(20)
            if (job.stop) { job.state = "failed"; job.error = "Stopped."; return@Thread }
            if (!photo.file.isFile) { job.state = "failed"; job.error = "${photo.file.name} is no longer there."; return@Thread }
            var target = File(job.folder, photo.file.name); var n = 2
            while (target.exists()) target = File(job.folder, "${photo.file.nameWithoutExtension} (${n++}).${photo.file.extension}")
            photo.file.copyTo(target)
            job.copied++
        }
        job.state = "indexing"
        val owner = accounts.byId(job.owner)!!
        val copies = photosOf(owner).filter { it.file.parentFile == job.folder }.map { it.id }
        synchronized(store) { job.album.items.clear(); job.album.items += copies; store.save() }
        job.indexed = copies.size
        job.state = "ready"
    }.apply { isDaemon = true }.start()

    router.get("/api/photos/sharing/people") { call ->
        jsonReply(jsonOf("items" to accounts.all().filter { it.id != call.user.id }.map { jsonOf("id" to it.id, "name" to it.displayName) }))
    }
    router.get("/api/photos/albums/{id}/sharing") { call -> jsonReply(jsonOf("items" to members(ownAlbum(call)))) }
    // Editors are recipients too; everyone else named is a viewer.
    router.put("/api/photos/albums/{id}/sharing") { call ->
        val a = ownAlbum(call)
        val recipients = longs(call, "recipients"); val editors = longs(call, "editors") intersect recipients
        synchronized(store) { a.viewers.clear(); a.viewers += recipients - editors; a.editors.clear(); a.editors += editors; store.save() }
        jsonReply(jsonOf("items" to members(a)))
    }
    router.post("/api/photos/share") { call ->
        val name = call.body.stringOrNull("name")?.trim().orEmpty().ifEmpty { throw HttpError(400, "Give the album a name.", "BAD_REQUEST") }
        val recipients = longs(call, "recipients"); val editors = longs(call, "editors") intersect recipients
        if (recipients.isEmpty()) throw HttpError(400, "Choose someone to share with.", "BAD_REQUEST")
        val mine = photosOf(call.user).associateBy { it.id }
        val ids = call.body.stringOrNull("sourceAlbum")?.let { src ->
            synchronized(store) { store.albums.firstOrNull { it.id == src } }?.items?.toList() ?: throw HttpError(404, "No such album.", "NOT_FOUND")
        } ?: (call.body["assetIds"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
        val sources = ids.mapNotNull { mine[it] }.ifEmpty { throw HttpError(400, "Choose photos to share.", "BAD_REQUEST") }
        val album = store.createAlbum(name, call.user.id)
        synchronized(store) { album.viewers += recipients - editors; album.editors += editors; store.save() }
        val folder = File(spaceRoot("family", call.user), "Shared albums/${name.replace('/', '_')}-${album.id.take(6)}").apply { mkdirs() }
        val job = ShareJob(UUID.randomUUID().toString(), call.user.id, album, sources, folder)
        synchronized(jobs) { jobs += job }
        run(job)
        jsonReply(jsonOf("jobId" to job.id, "albumId" to album.id))
    }
    router.get("/api/photos/sharing/jobs") { call ->
        val list = synchronized(jobs) { jobs.filter { it.owner == call.user.id } }
        jsonReply(jsonOf("items" to list.map { j ->
            jsonOf("jobId" to j.id, "name" to j.album.name, "state" to j.state, "copied" to j.copied, "indexed" to j.indexed, "total" to j.sources.size, "error" to j.error)
        }))
    }
    router.post("/api/photos/sharing/jobs/{jobId}/{action}") { call ->
        val job = synchronized(jobs) { jobs.firstOrNull { it.id == call.param("jobId") && it.owner == call.user.id } } ?: throw HttpError(404, "No such job.", "NOT_FOUND")
        when (call.param("action")) {
            "stop" -> job.stop = true
            "retry" -> if (job.state == "failed") { job.state = "queued"; run(job) }
            else -> throw HttpError(404, "No such action.", "NOT_FOUND")
        }
        jsonReply(jsonOf("ok" to true))
    }
}
