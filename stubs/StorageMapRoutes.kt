// The admin's storage map (GET /api/admin/storage-map): the data folder measured
// as it stands, as two trees of the same real sizes. By kind: the family's libraries (movies, tv,
// music), the family space and each member's home under "people". By drive: the drive that holds
// the data folder, with those spaces and its free space under it. Every folder opens to its own
// folders and files; a size is always the sum of the files below it.
package com.talvanex.familycloud.stubs

import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

fun StubServer.storageMapRoutes() {
    router.get("/api/admin/storage-map", Access.ADMIN) {
        val store = Files.getFileStore(dataDir.toPath())
        val where = store.name()
        // Libraries can be fetched again; what the family put here can't.
        fun space(f: File, id: String, label: String, owner: String, safety: String) =
            mapNode(f, id, "space", owner, where, safety, File(dataDir, "spaces")).plus("label" to JsonPrimitive(label)).let(::JsonObject)
        val libraries = listOf("movies" to "Movies", "tv" to "TV", "music" to "Music").map { (id, label) ->
            space(File(dataDir, "spaces/$id"), id, label, "", "care")
        }
        val homes = accounts.all().map { space(accounts.homeDir(it), "person:${it.username}", it.displayName, it.displayName, "keep") }
        val people = group("people", "People", "space", homes, where, "keep")
        val spaces = libraries + space(File(dataDir, "spaces/family"), "family", "Family", "", "keep") + people
        val free = jsonOf(
            "id" to "free", "label" to "Free", "kind" to "free", "bytes" to store.usableSpace, "free" to true,
            "openable" to false, "what" to "", "owner" to "", "where" to listOf(where), "safety" to "safe",
            "actions" to emptyList<String>(), "children" to emptyList<JsonObject>(),
        )
        val drive = group("drive:$where", where, "drive", spaces + free, where, "keep")
        jsonReply(jsonOf(
            "ready" to true, "measuredAt" to System.currentTimeMillis(),
            "byKind" to group("all", "Everything", "server", spaces, where, "keep"),
            "byDrive" to group("drives", "Drives", "server", listOf(drive), where, "keep"),
        ))
    }
}

private fun JsonObject.bytes() = (this["bytes"] as? JsonPrimitive)?.longOrNull ?: 0L

/** A node over [children] that holds no files itself: its size is theirs. */
private fun group(id: String, label: String, kind: String, children: List<JsonObject>, where: String, safety: String) = jsonOf(
    "id" to id, "label" to label, "kind" to kind, "bytes" to children.sumOf { it.bytes() },
    "openable" to children.isNotEmpty(), "what" to "", "owner" to "", "where" to listOf(where),
    "safety" to safety, "actions" to emptyList<String>(), "children" to children,
)

/** A folder or file of the data folder; "what" is its place under the spaces, e.g. movies/Heat.mkv. */
private fun mapNode(f: File, id: String, kind: String, owner: String, where: String, safety: String, spaces: File): JsonObject {
    val kids = f.listFiles().orEmpty().sortedBy { it.name }
        .map { mapNode(it, "$id/${it.name}", if (it.isDirectory) "folder" else "file", owner, where, safety, spaces) }
    return jsonOf(
        "id" to id, "label" to f.name, "kind" to kind, "bytes" to if (f.isDirectory) kids.sumOf { it.bytes() } else f.length(),
        "openable" to kids.isNotEmpty(), "what" to f.relativeTo(spaces).path, "owner" to owner, "where" to listOf(where),
        "safety" to safety, "actions" to emptyList<String>(), "children" to kids,
    )
}
