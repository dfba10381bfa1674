// The photos area's people and places. Nothing here can find faces, so who is in which
// photo comes from the seed file's "photoPeople" ([{name, photos:["home/dana/Photos/a.jpg", …]}],
// paths as space/owner/path, owner empty for the family space) on first start; after that
// people.json in the data folder holds them, with the renames, hiding, main photos and merges.
package com.talvanex.familycloud.stubs

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Person(val id: String, var name: String, var hidden: Boolean = false, var mainPhotoId: String? = null, val photos: MutableSet<String> = mutableSetOf(), var updatedAt: Long = System.currentTimeMillis())

/** Everyone found in the photos, saved in people.json. */
class PhotoPeople(dataDir: File, seed: JsonObject) {
    private val file = File(dataDir, "people.json")
    val all = mutableListOf<Person>()

    init {
        if (file.isFile) Json.parseToJsonElement(file.readText()).jsonArray.forEach { el ->
            val o = el.jsonObject
            all += Person(o.string("id"), o.string("name"), o.boolOrNull("hidden") ?: false, o.stringOrNull("mainPhotoId"),
                o["photos"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableSet(), o.longOrNull("updatedAt") ?: 0)
        } else (seed["photoPeople"] as? JsonArray).orEmpty().forEach { el ->
            val o = el.jsonObject
            add(o.string("name"), o["photos"]!!.jsonArray.map { photoIdOf(it.jsonPrimitive.content) })
        }
    }

    @Synchronized fun add(name: String, photos: List<String>): Person =
        Person(UUID.randomUUID().toString().take(12), name, photos = photos.toMutableSet()).also { all += it; save() }

    @Synchronized fun find(id: String): Person? = all.firstOrNull { it.id == id }

    @Synchronized fun save() = writeAtomically(file, JsonArray(all.map {
        jsonOf("id" to it.id, "name" to it.name, "hidden" to it.hidden, "mainPhotoId" to it.mainPhotoId, "photos" to it.photos, "updatedAt" to it.updatedAt)
    }).toString())

    companion object {
        /** The id photosOf gives the file at "space/owner/path". */
        fun photoIdOf(path: String) = sha256(path).take(24)
    }
}

class Place(val city: String, val photos: Set<String>, var cover: String? = null, var frame: List<Double> = listOf(0.0, 0.0, 1.0, 1.0))

/**
 * The places the photos were taken in. Nothing here can read a location into a city, so they come
 * from the seed file's "photoPlaces" ([{city, photos:[…]}], paths as for people); after that
 * places.json holds them with their covers.
 */
class PhotoPlaces(dataDir: File, seed: JsonObject) {
    private val file = File(dataDir, "places.json")
    val all = mutableListOf<Place>()

    init {
        val saved = file.isFile
        (if (saved) Json.parseToJsonElement(file.readText()).jsonArray else (seed["photoPlaces"] as? JsonArray).orEmpty()).forEach { el ->
            val o = el.jsonObject
            val photos = o["photos"]!!.jsonArray.map { it.jsonPrimitive.content.let { p -> if (saved) p else PhotoPeople.photoIdOf(p) } }.toSet()
            all += Place(o.string("city"), photos, o.stringOrNull("cover"), o["frame"]?.jsonArray?.map { it.jsonPrimitive.content.toDouble() } ?: listOf(0.0, 0.0, 1.0, 1.0))
        }
    }

    @Synchronized fun add(city: String, photos: List<String>): Place = Place(city, photos.toSet()).also { all += it; save() }

    @Synchronized fun save() = writeAtomically(file, JsonArray(all.map {
        jsonOf("city" to it.city, "photos" to it.photos, "cover" to it.cover, "frame" to it.frame)
    }).toString())
}

fun StubServer.photoPlacesRoutes(places: PhotoPlaces) {
    // The places of the caller's photos, each with its cover photo and the frame cropped from it.
    router.get("/api/photos/places") { call ->
        val mine = photosOf(call.user).map { it.id }.toSet()
        jsonReply(jsonOf("items" to synchronized(places) { places.all.mapNotNull { p ->
            val shown = p.photos.filter { it in mine }
            if (shown.isEmpty()) null else jsonOf("city" to p.city, "count" to shown.size, "cover" to (p.cover?.takeIf { it in mine } ?: shown.first()), "frame" to p.frame)
        } }))
    }
    router.put("/api/photos/places/cover") { call ->
        val place = synchronized(places) { places.all.firstOrNull { it.city == call.body.string("city") } } ?: throw HttpError(404, "No such place.", "NOT_FOUND")
        val asset = call.body.string("assetId")
        if (asset !in place.photos || photosOf(call.user).none { it.id == asset }) throw HttpError(400, "That photo wasn't taken in ${place.city}.", "BAD_REQUEST")
        val frame = (call.body["frame"] as? JsonArray)?.map { it.jsonPrimitive.content.toDouble() }
        if (frame == null || frame.size != 4 || frame.any { it !in 0.0..1.0 } || frame[0] >= frame[2] || frame[1] >= frame[3])
            throw HttpError(400, "The frame must be [left, top, right, bottom] within 0 to 1.", "BAD_REQUEST")
        synchronized(places) { place.cover = asset; place.frame = frame; places.save() }
        jsonReply(jsonOf("ok" to true))
    }
}

fun StubServer.photoPeopleRoutes(people: PhotoPeople) {
    fun json(p: Person) = jsonOf("id" to p.id, "name" to p.name, "hidden" to p.hidden, "updatedAt" to p.updatedAt.toString())
    /** The people in the caller's photos. */
    fun seen(call: Call): List<Person> {
        val mine = photosOf(call.user).map { it.id }.toSet()
        return synchronized(people) { people.all.filter { p -> p.photos.any { it in mine } } }
    }
    fun person(call: Call, id: String = call.param("id")): Person = seen(call).firstOrNull { it.id == id } ?: throw HttpError(404, "No such person.", "NOT_FOUND")
    fun setMain(call: Call, p: Person, photoId: String) {
        if (photoId !in p.photos || photosOf(call.user).none { it.id == photoId }) throw HttpError(400, "That photo doesn't show this person.", "BAD_REQUEST")
        synchronized(people) { p.mainPhotoId = photoId; p.updatedAt = System.currentTimeMillis(); people.save() }
    }

    router.get("/api/photos/people") { call ->
        val limit = call.query["limit"]?.toIntOrNull() ?: 100
        val page = call.query["page"]?.toIntOrNull() ?: 1
        val list = seen(call).filter { call.query["includeHidden"] == "1" || !it.hidden }.sortedBy { it.name.ifBlank { "\uFFFF" } }
        jsonReply(jsonOf("items" to list.drop((page - 1) * limit).take(limit).map { json(it) }, "hasMore" to (page * limit < list.size)))
    }
    // The main photo (or the first one) scaled down; the app crops it to a circle.
    router.get("/api/photos/people/{id}/thumbnail") { call ->
        val p = person(call)
        val mine = photosOf(call.user).associateBy { it.id }
        val photo = (listOfNotNull(p.mainPhotoId) + p.photos).firstNotNullOfOrNull { mine[it] } ?: throw HttpError(404, "No photo of this person.", "NOT_FOUND")
        bytesReply(scaled(photo.file, 256), "image/jpeg")
    }
    router.put("/api/photos/people/{id}") { call ->
        val p = person(call)
        call.body.stringOrNull("name")?.let { n -> synchronized(people) { p.name = n.trim(); p.updatedAt = System.currentTimeMillis(); people.save() } }
        call.body.boolOrNull("hidden")?.let { h -> synchronized(people) { p.hidden = h; p.updatedAt = System.currentTimeMillis(); people.save() } }
        call.body.stringOrNull("mainPhotoId")?.let { setMain(call, p, it) }
        jsonReply(jsonOf("person" to json(p)))
    }
    router.post("/api/photos/people/{id}/photo") { call ->
        val p = person(call)
        setMain(call, p, call.body.stringOrNull("photoId") ?: throw HttpError(400, "Missing field: photoId", "BAD_REQUEST"))
        jsonReply(jsonOf("person" to json(p)))
    }
    // Each source's photos move to the keeper and the source goes; one that can't be merged (gone,
    // or the keeper itself) is reported and the rest still merge.
    router.post("/api/photos/people/{id}/merge") { call ->
        val keeper = person(call)
        val sources = (call.body["sourceIds"] as? JsonArray ?: throw HttpError(400, "Missing field: sourceIds", "BAD_REQUEST")).map { it.jsonPrimitive.content }
        val failed = mutableListOf<Any>(); val merged = mutableListOf<String>()
        synchronized(people) {
            for (id in sources) {
                val source = seen(call).firstOrNull { it.id == id }
                if (source == null || source == keeper) { failed += jsonOf("id" to id, "error" to if (source == null) "No such person." else "A person can't be merged into themselves."); continue }
                keeper.photos += source.photos
                people.all.remove(source); merged += id
            }
            keeper.updatedAt = System.currentTimeMillis(); people.save()
        }
        jsonReply(jsonOf("merged" to merged, "failed" to failed))
    }
}

/** The people found in one photo. */
fun StubServer.peopleIn(people: PhotoPeople, photoId: String) =
    synchronized(people) { people.all.filter { photoId in it.photos } }.map { jsonOf("id" to it.id, "name" to it.name, "hidden" to it.hidden, "updatedAt" to it.updatedAt.toString()) }
