// A stand-in for the family's home server: the photos area. Photo records are
// made from the image and video files in the caller's home space and the family space (a video's
// thumbnail can't be made here, so asking for it fails as for any unreadable image): the taken time from
// the dates the phone sent for a backed-up photo, else the file's EXIF date or its modification
// time, thumbnails and previews scaled from its bytes with javax.imageio, the original as stored.
// Albums and the hidden set are kept in photos.json in the data folder; trashed photos move to
// trash/photos there. Sharing (PhotoSharingRoutes.kt) and people (PhotoPeopleRoutes.kt) hang off
// this area.
package com.talvanex.familycloud.stubs

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One image or video file as a photo record. */
class Photo(val id: String, val space: String, val path: String, val file: File, private val sent: JsonObject? = null) {
    /** "video" for a video file, else "image": the timeline's kind filter keeps one of them. */
    val kind: String get() = if (file.extension.lowercase() in VIDEO_TYPES) "video" else "image"
    /** Changes whenever the file does; the trash refuses a photo whose version moved on. */
    val version: String get() = "${file.lastModified()}-${file.length()}"
    /** The dates the phone sent after backing it up (POST /api/gallery/dates) win over the file's own. */
    val taken: Long get() = sent?.longOrNull("capturedWallMs") ?: sent?.longOrNull("modifiedWallMs") ?: takenAt(file)
}

/** A family album: its photo ids in the order added, and who else may see or edit it. */
class Album(val id: String, var name: String, val owner: Long, val items: MutableList<String> = mutableListOf(), val viewers: MutableSet<Long> = mutableSetOf(), val editors: MutableSet<Long> = mutableSetOf())

private class HiddenGrant(val userId: Long, val expiresAt: Long)

/** The photos area's state: albums and hidden ids, saved in photos.json; unlock grants in memory. */
class PhotoStore(private val dataDir: File) {
    private val file = File(dataDir, "photos.json")
    val albums = mutableListOf<Album>()
    /** Hidden photo ids per account id. */
    val hidden = mutableMapOf<Long, MutableSet<String>>()
    private val grants = mutableMapOf<String, HiddenGrant>()
    /** How long an unlock lasts; the app accepts at most ten minutes. Tests shorten it. */
    @Volatile var grantMs: Long = 600_000
    /** While set, share jobs wait before each copy (a stop still ends them), so a test can catch one midway. */
    @Volatile var holdCopies = false
    /** Photo ids whose thumbnail is still being made: listed and polled as "pending" until a test lets them go. */
    val makingThumbs: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Who is in which photo; photoRoutes loads it (the seed may hold the first tags). */
    lateinit var people: PhotoPeople
    /** Where the photos were taken, and each place's cover; photoRoutes loads it (from the seed at first). */
    lateinit var places: PhotoPlaces

    init {
        if (file.isFile) {
            val o = Json.parseToJsonElement(file.readText()).jsonObject
            o["albums"]?.jsonArray?.forEach { a ->
                val j = a.jsonObject
                albums += Album(j.string("id"), j.string("name"), j.longOrNull("owner") ?: 0,
                    j["items"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableList(),
                    j["viewers"]!!.jsonArray.map { it.jsonPrimitive.content.toLong() }.toMutableSet(),
                    j["editors"]!!.jsonArray.map { it.jsonPrimitive.content.toLong() }.toMutableSet())
            }
            o["hidden"]?.jsonObject?.forEach { (user, ids) -> hidden[user.toLong()] = ids.jsonArray.map { it.jsonPrimitive.content }.toMutableSet() }
        }
    }

    @Synchronized fun save() = writeAtomically(file, jsonOf(
        "albums" to albums.map { jsonOf("id" to it.id, "name" to it.name, "owner" to it.owner, "items" to it.items, "viewers" to it.viewers, "editors" to it.editors) },
        "hidden" to hidden.mapKeys { it.key.toString() },
    ).toString())

    @Synchronized fun createAlbum(name: String, owner: Long, items: List<String> = emptyList()): Album =
        Album(UUID.randomUUID().toString(), name, owner, items.toMutableList()).also { albums += it; save() }

    fun hiddenOf(userId: Long): MutableSet<String> = synchronized(this) { hidden.getOrPut(userId) { mutableSetOf() } }

    /** A fresh key of 43 URL-safe characters (32 random bytes). */
    @Synchronized fun unlock(userId: Long): Pair<String, Long> {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        grants[key] = HiddenGrant(userId, System.currentTimeMillis() + grantMs)
        return key to grantMs
    }

    @Synchronized fun lock(key: String?) { grants.remove(key) }

    /** The key must be this account's and not yet run out; anything else is locked. */
    @Synchronized fun unlocked(userId: Long, key: String?): Boolean {
        val grant = grants[key ?: return false] ?: return false
        if (grant.expiresAt <= System.currentTimeMillis()) { grants.remove(key); return false }
        return grant.userId == userId
    }
}

private val IMAGE_TYPES = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "bmp" to "image/bmp")
private val VIDEO_TYPES = mapOf("mp4" to "video/mp4", "mov" to "video/quicktime", "m4v" to "video/x-m4v", "webm" to "video/webm", "mkv" to "video/x-matroska")
private const val PAGE = 60
private val EXIF_DATE = Regex("""(\d{4}):(\d{2}):(\d{2}) (\d{2}):(\d{2}):(\d{2})""")

/** Every image and video the account can see: its home space, then the family space. */
fun StubServer.photosOf(account: Account): List<Photo> = listOf("home", "family").flatMap { space ->
    val root = spaceRoot(space, account)
    // Kept by backupRoutes under the path in the home space, e.g. "Camera Backup/camera-….jpg".
    val sent = File(dataDir, "backup/dates/${account.username}.json").takeIf { space == "home" && it.isFile }
        ?.let { Json.parseToJsonElement(it.readText()).jsonObject }
    root.walkTopDown().filter { it.isFile && (it.extension.lowercase() in IMAGE_TYPES || it.extension.lowercase() in VIDEO_TYPES) && !it.name.startsWith(".") }.map { f ->
        val path = f.relativeTo(root).invariantSeparatorsPath
        val owner = if (space == "home") account.username else ""
        Photo(sha256("$space/$owner/$path").take(24), space, path, f, sent?.get(path) as? JsonObject)
    }.toList()
}

/**
 * The taken time as the app reads it (ms, "floating" UTC): the EXIF DateTimeOriginal written in
 * a JPEG's first 64 KiB, else the file's modification time.
 */
fun takenAt(f: File): Long {
    val head = f.inputStream().use { it.readNBytes(65_536) }.toString(Charsets.ISO_8859_1)
    val m = if (f.extension.lowercase() in setOf("jpg", "jpeg") && head.contains("Exif")) EXIF_DATE.find(head) else null
    return m?.let { runCatching { LocalDateTime.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt(), it.groupValues[4].toInt(), it.groupValues[5].toInt(), it.groupValues[6].toInt()).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull() }
        ?: f.lastModified()
}

fun photoJson(p: Photo, hidden: Boolean, pending: Boolean = false): JsonObject {
    val size = runCatching { ImageIO.createImageInputStream(p.file).use { s -> ImageIO.getImageReaders(s).next().let { r -> r.input = s; r.getWidth(0) to r.getHeight(0) } } }.getOrNull()
    return jsonOf(
        "id" to p.id, "name" to p.file.name, "kind" to p.kind, "takenAt" to p.taken, "thumb" to if (pending) "pending" else "ready",
        "datePending" to false, "trashVersion" to p.version, "hiddenPhoto" to hidden, "photoApi" to false,
        "width" to size?.first, "height" to size?.second, "fromCamera" to p.path.startsWith("Camera Backup/"),
    )
}

/** An image scaled to fit [max] pixels a side (never up), as JPEG bytes. */
fun scaled(f: File, max: Int): ByteArray {
    val src = ImageIO.read(f) ?: throw HttpError(415, "This file can't be read as an image.", "NOT_AN_IMAGE")
    val k = minOf(1.0, max.toDouble() / maxOf(src.width, src.height))
    val w = maxOf(1, (src.width * k).toInt()); val h = maxOf(1, (src.height * k).toInt())
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(src, 0, 0, w, h, null); dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
}

/** The phone's fingerprint of a file: the first 32 bytes of its BLAKE2b-512, in hex. */
private fun fingerprintOf(f: File): String {
    val d = org.bouncycastle.crypto.digests.Blake2bDigest(512)
    val bytes = f.readBytes(); d.update(bytes, 0, bytes.size)
    return ByteArray(d.digestSize).also { d.doFinal(it, 0) }.take(32).joinToString("") { "%02x".format(it) }
}

private fun monthOf(ms: Long) = YearMonth.from(java.time.Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC))
private fun startOf(month: YearMonth) = month.atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

fun StubServer.photoRoutes() {
    val store = photos
    store.people = PhotoPeople(dataDir, seed)
    store.places = PhotoPlaces(dataDir, seed)

    /** The account's photos that are neither hidden (unless asked for) nor gone. */
    fun visible(call: Call, hiddenOnes: Boolean = false): List<Pair<Photo, Long>> {
        val hidden = store.hiddenOf(call.user.id)
        return photosOf(call.user).filter { (it.id in hidden) == hiddenOnes }.map { it to it.taken }
    }
    fun find(call: Call, id: String): Photo = photosOf(call.user).firstOrNull { it.id == id } ?: throw HttpError(404, "No such photo.", "NOT_FOUND")

    /**
     * A page of photos newest first: `cursor` is the offset. `kind=image|video` keeps one kind;
     * `month=yyyy-MM` keeps one month (`month=yyyy` one year);
     * `from=yyyy-MM` starts at the end of that month, and with `direction=newer` pages from there
     * toward today instead.
     */
    fun page(call: Call, list: List<Pair<Photo, Long>>, hidden: Boolean): Reply {
        val q = call.query
        var rows = list.sortedByDescending { it.second }
        q["kind"]?.takeIf { it.isNotEmpty() }?.let { k -> rows = rows.filter { it.first.kind == k } }
        q["month"]?.takeIf { it.isNotEmpty() }?.let { m ->
            rows = if (m.length == 4) rows.filter { monthOf(it.second).year.toString() == m } else YearMonth.parse(m).let { ym -> rows.filter { monthOf(it.second) == ym } }
        }
        q["from"]?.takeIf { it.isNotEmpty() }?.let { m ->
            val end = startOf(YearMonth.parse(m).plusMonths(1))
            rows = if (q["direction"] == "newer") rows.filter { it.second >= end }.reversed() else rows.filter { it.second < end }
        }
        val offset = q["cursor"]?.toIntOrNull() ?: 0
        val slice = rows.drop(offset).take(PAGE)
        val next = if (offset + PAGE < rows.size) (offset + PAGE).toString() else null
        return jsonReply(jsonOf("items" to slice.map { photoJson(it.first, hidden, it.first.id in store.makingThumbs) }, "nextCursor" to next))
    }

    // `person=<id>` keeps the photos that person is in.
    router.get("/api/photos/timeline") { call ->
        val person = call.query["person"]?.let { id -> store.people.find(id)?.photos ?: throw HttpError(404, "No such person.", "NOT_FOUND") }
        page(call, visible(call).filter { person == null || it.first.id in person }, false)
    }

    // The month index behind the scrubber and the date picker.
    router.get("/api/photos/dates") { call ->
        val counts = visible(call).groupingBy { monthOf(it.second).toString() }.eachCount()
        jsonReply(jsonOf("months" to counts.entries.sortedByDescending { it.key }.map { jsonOf("month" to it.key, "count" to it.value) }))
    }

    // thumb/thumbnail and preview are scaled copies; original is the stored file.
    router.get("/api/photos/assets/{id}/{kind}") { call ->
        val photo = find(call, call.param("id"))
        val cache = mapOf("Cache-Control" to "private, max-age=60")
        when (call.param("kind")) {
            "thumb", "thumbnail" -> bytesReply(scaled(photo.file, 320), "image/jpeg", headers = cache)
            "preview" -> bytesReply(scaled(photo.file, 1600), "image/jpeg", headers = cache)
            "original" -> fileReply(photo.file, (IMAGE_TYPES + VIDEO_TYPES).getValue(photo.file.extension.lowercase()), cache)
            "people" -> jsonReply(jsonOf("items" to peopleIn(store.people, photo.id)))
            else -> throw HttpError(404, "No such photo file.", "NOT_FOUND")
        }
    }

    // A copy into My Files' Photos folder; an existing name gets a " (2)" suffix.
    router.post("/api/photos/assets/{id}/save") { call ->
        val photo = find(call, call.param("id"))
        val dir = File(spaceRoot("home", call.user), "Photos").apply { mkdirs() }
        var target = File(dir, photo.file.name); var n = 2
        while (target.exists()) target = File(dir, "${photo.file.nameWithoutExtension} (${n++}).${photo.file.extension}")
        photo.file.copyTo(target)
        jsonReply(jsonOf("ok" to true, "path" to "Photos/${target.name}"))
    }

    // Each photo moves to the trash only while its file is still the version the app saw.
    router.post("/api/photos/trash") { call ->
        val items = call.body["items"] as? JsonArray ?: throw HttpError(400, "Missing field: items", "BAD_REQUEST")
        if (items.isEmpty() || items.size > 200) throw HttpError(400, "Send 1 to 200 photos.", "BAD_REQUEST")
        val mine = photosOf(call.user).associateBy { it.id }
        val moved = items.mapNotNull { el ->
            val o = el.jsonObject
            val photo = mine[o.string("id")] ?: return@mapNotNull null
            if (o.stringOrNull("version") != photo.version) return@mapNotNull null
            // Into the account's server trash, as a deleted file goes, so the trash can restore it.
            if (!toTrash(call.user, photo.file, photo.space, photo.path)) return@mapNotNull null
            photo.id
        }
        jsonReply(jsonOf("moved" to moved))
    }

    // Which of the phone's fingerprints (hash of the bytes, and size) the caller's photos hold:
    // a row for each cloud copy, the photo's record with its hash, size and path.
    router.post("/api/photos/matches") { call ->
        val wanted = (call.body["fingerprints"] as? JsonArray ?: throw HttpError(400, "Missing field: fingerprints", "BAD_REQUEST")).map { it.jsonObject }
        if (wanted.size > 128) throw HttpError(400, "Send at most 128 fingerprints.", "BAD_REQUEST")
        val hidden = store.hiddenOf(call.user.id)
        val have = photosOf(call.user).groupBy { fingerprintOf(it.file) to it.file.length() }
        jsonReply(jsonOf("items" to wanted.distinct().flatMap { w -> have[w.string("hash") to (w.longOrNull("size") ?: -1)].orEmpty().map { p ->
            JsonObject(photoJson(p, p.id in hidden) + jsonOf("hash" to w.string("hash"), "size" to p.file.length(), "path" to p.path))
        } }))
    }

    router.post("/api/gallery/poll") { call ->
        val ids = (call.body["ids"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
        jsonReply(jsonOf("statuses" to ids.associateWith { if (it in store.makingThumbs) "pending" else "ready" }))
    }

    // ---- hidden photos: the account's password opens a short grant, sent back as a header ----
    router.post("/api/photos/hidden/unlock") { call ->
        val password = call.body.stringOrNull("password").orEmpty()
        // 403, not 401: a wrong password must not end the session.
        if (!Passwords.verify(password, call.user.passwordHash)) throw HttpError(403, "That password is not right.", "WRONG_PASSWORD")
        val (key, ms) = store.unlock(call.user.id)
        jsonReply(jsonOf("key" to key, "expiresInMs" to ms))
    }
    router.delete("/api/photos/hidden/unlock") { call -> store.lock(call.header("X-Hidden-Photos-Key")); jsonReply(jsonOf("ok" to true)) }

    fun requireUnlocked(call: Call) {
        if (!store.unlocked(call.user.id, call.header("X-Hidden-Photos-Key")))
            throw HttpError(403, "Hidden photos are locked. Unlock them again.", "HIDDEN_PHOTOS_LOCKED")
    }
    fun ids(call: Call) = (call.body["ids"] as? JsonArray ?: throw HttpError(400, "Missing field: ids", "BAD_REQUEST")).map { it.jsonPrimitive.content }.toSet()

    router.get("/api/photos/hidden") { call -> requireUnlocked(call); page(call, visible(call, true), true) }
    // Moving in needs no grant (the photos are on show anyway); moving out does.
    router.post("/api/photos/hidden/items") { call ->
        val mine = photosOf(call.user).map { it.id }.toSet()
        val wanted = ids(call)
        if (!mine.containsAll(wanted)) throw HttpError(404, "No such photo.", "NOT_FOUND")
        synchronized(store) { store.hiddenOf(call.user.id).addAll(wanted); store.save() }
        jsonReply(jsonOf("moved" to wanted))
    }
    router.post("/api/photos/hidden/restore") { call ->
        requireUnlocked(call)
        val wanted = ids(call)
        synchronized(store) { store.hiddenOf(call.user.id).removeAll(wanted); store.save() }
        jsonReply(jsonOf("restored" to wanted))
    }

    // ---- albums ----
    fun canSee(a: Album, id: Long) = a.owner == id || id in a.viewers || id in a.editors
    fun canEdit(a: Album, id: Long) = a.owner == id || id in a.editors
    fun album(call: Call): Album = synchronized(store) { store.albums.firstOrNull { it.id == call.param("id") && canSee(it, call.user.id) } }
        ?: throw HttpError(404, "No such album.", "NOT_FOUND")
    fun editable(call: Call): Album = album(call).also { if (!canEdit(it, call.user.id)) throw HttpError(403, "You can only look at this album.", "FORBIDDEN") }
    fun assetIds(call: Call) = (call.body["assetIds"] as? JsonArray ?: throw HttpError(400, "Missing field: assetIds", "BAD_REQUEST")).map { it.jsonPrimitive.content }

    router.get("/api/photos/albums") { call ->
        val mine = photosOf(call.user).map { it.id }.toSet()
        val list = synchronized(store) { store.albums.filter { canSee(it, call.user.id) }.toList() }
        jsonReply(jsonOf("items" to list.map { a ->
            val present = a.items.filter { it in mine }
            jsonOf("id" to a.id, "name" to a.name, "count" to present.size, "cover" to present.firstOrNull(), "canEdit" to canEdit(a, call.user.id))
        }))
    }
    router.get("/api/photos/albums/{id}") { call ->
        val a = album(call)
        val hidden = store.hiddenOf(call.user.id)
        val byId = photosOf(call.user).associateBy { it.id }
        val items = a.items.mapNotNull { byId[it] }.filter { it.id !in hidden }
        jsonReply(jsonOf("id" to a.id, "name" to a.name, "count" to items.size, "canEdit" to canEdit(a, call.user.id), "items" to items.map { photoJson(it, false) }))
    }
    router.post("/api/photos/albums/{id}/items") { call ->
        val a = editable(call)
        val mine = photosOf(call.user).map { it.id }.toSet()
        synchronized(store) { assetIds(call).filter { it in mine && it !in a.items }.forEach { a.items += it }; store.save() }
        jsonReply(jsonOf("jobId" to ""))
    }
    router.post("/api/photos/albums/{id}/remove") { call ->
        val a = editable(call)
        synchronized(store) { a.items.removeAll(assetIds(call).toSet()); store.save() }
        jsonReply(jsonOf("ok" to true))
    }
    router.delete("/api/photos/albums/{id}") { call ->
        val a = album(call)
        if (a.owner != call.user.id) throw HttpError(403, "Only the album's owner can remove it.", "FORBIDDEN")
        synchronized(store) { store.albums.remove(a); store.save() }
        jsonReply(jsonOf("ok" to true))
    }
    photoSharingRoutes()
    photoPeopleRoutes(store.people)
    photoPlacesRoutes(store.places)
}
