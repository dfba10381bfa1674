// The storage area of the stand-in server: members' requests
// for more space and the admin's review of them (kept in dataDir/storage-requests.json; an approval
// sets the member's quota), and the server trash's restore, purge and download over the slots
// FilesRoutes.kt fills (dataDir/trash/<user>/<id>/ with the item and its meta.json), and the
// clean-up workspace's inventory: a scan of the account's files (home and family) with duplicate
// sets found by content hash, a selection built by hand or by rule, and review plans whose run
// copies or moves the selection to a folder of the account's spaces, or moves it into the server trash.
package com.talvanex.familycloud.stubs

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

fun StubServer.storageRoutes() {
    val requestsFile = File(dataDir, "storage-requests.json")
    val lock = Any()
    fun load(): MutableList<JsonObject> =
        if (requestsFile.isFile) Json.parseToJsonElement(requestsFile.readText()).let { it as JsonArray }.map { it.jsonObject }.toMutableList() else mutableListOf()
    fun save(list: List<JsonObject>) = writeAtomically(requestsFile, JsonArray(list).toString())
    fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { (k, v) -> k to toJson(v) })

    // The member's form sends {quotaBytes, reason}; the usage card's sends {requestedBytes, note}.
    val ask: (Call) -> Reply = { call ->
        val bytes = call.body.longOrNull("quotaBytes") ?: call.body.longOrNull("requestedBytes") ?: throw HttpError(400, "Missing field: quotaBytes")
        val reason = (call.body.stringOrNull("reason") ?: call.body.stringOrNull("note")).orEmpty().trim()
        if (bytes <= 0) throw HttpError(400, "Ask for more than nothing.")
        val me = call.user
        synchronized(lock) {
            val list = load()
            if (list.any { it.long("userId") == me.id && it.str("status") == "pending" }) throw HttpError(409, "You already have a request waiting.")
            list += jsonOf(
                "id" to ((list.maxOfOrNull { it.long("id") } ?: 0) + 1), "userId" to me.id, "status" to "pending",
                "requestedBytes" to bytes, "quotaBytes" to me.quotaBytes, "reason" to reason, "note" to reason,
                "contact" to me.email, "createdAt" to Instant.now().toString(), "seenAt" to "",
            )
            save(list)
        }
        jsonReply(jsonOf("ok" to true))
    }
    router.post("/api/storage/request", handler = ask)
    router.post("/api/storage/requests", handler = ask)
    router.get("/api/storage/requests") { call ->
        jsonReply(jsonOf("items" to synchronized(lock) { load() }.filter { it.long("userId") == call.user.id }.reversed()))
    }
    // Marks the member's reviewed requests as read.
    router.post("/api/storage/requests/seen") { call ->
        synchronized(lock) {
            save(load().map { if (it.long("userId") == call.user.id && it.str("status") != "pending" && it.str("seenAt").isEmpty()) it.with("seenAt" to Instant.now().toString()) else it })
        }
        jsonReply(jsonOf("ok" to true))
    }
    router.get("/api/admin/storage/requests", Access.ADMIN) {
        val items = synchronized(lock) { load() }.reversed().map { r ->
            val who = accounts.byId(r.long("userId"))
            r.with("displayName" to (who?.displayName ?: ""), "username" to (who?.username ?: ""))
        }
        // Members whose files already fill their quota.
        val full = accounts.all().filter { it.quotaBytes > 0 && accounts.usageBytes(it) >= it.quotaBytes }.map { jsonOf("displayName" to it.displayName) }
        jsonReply(jsonOf("items" to items, "full" to full))
    }
    router.post("/api/admin/storage/requests/{id}/review", Access.ADMIN) { call ->
        val id = call.param("id").toLongOrNull() ?: throw HttpError(404, "No such request.")
        val status = call.body.string("status")
        if (status != "approved" && status != "declined") throw HttpError(400, "A review approves or declines.")
        synchronized(lock) {
            val list = load()
            val i = list.indexOfFirst { it.long("id") == id }.takeIf { it >= 0 } ?: throw HttpError(404, "No such request.")
            if (list[i].str("status") != "pending") throw HttpError(409, "That request was already reviewed.")
            var granted = list[i].long("quotaBytes")
            if (status == "approved") {
                granted = call.body.longOrNull("quotaBytes") ?: throw HttpError(400, "Missing field: quotaBytes")
                if (granted <= 0) throw HttpError(400, "A storage limit must be more than nothing.")
                val who = accounts.byId(list[i].long("userId")) ?: throw HttpError(404, "That member is gone.")
                who.quotaBytes = granted
                accounts.saveUsers()
            }
            list[i] = list[i].with("status" to status, "quotaBytes" to granted, "reviewNote" to call.body.stringOrNull("note").orEmpty(), "reviewedAt" to Instant.now().toString())
            save(list)
        }
        jsonReply(jsonOf("ok" to true))
    }

    // ---- the server trash ----

    fun slot(call: Call, id: String): File {
        val dir = File(dataDir, "trash/${call.user.username}/$id")
        if (id.isEmpty() || id.any { !it.isDigit() } || !File(dir, "meta.json").isFile) throw HttpError(404, "That is no longer in the trash.")
        return dir
    }
    fun meta(dir: File) = Json.parseToJsonElement(File(dir, "meta.json").readText()).jsonObject
    fun trashId(call: Call) = (call.body["id"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: throw HttpError(400, "Missing field: id")

    // Back where it was; a name taken since then gets " (2)", " (3)", … as the files area does.
    router.post("/api/files/trash/restore") { call ->
        val dir = slot(call, trashId(call))
        val m = meta(dir)
        val target = File(spaceRoot(m.str("space"), call.user), m.str("path"))
        target.parentFile.mkdirs()
        var dest = target
        var n = 2
        while (dest.exists()) dest = File(target.parentFile, "${target.nameWithoutExtension} ($n)${if (target.extension.isEmpty()) "" else ".${target.extension}"}").also { n++ }
        if (!File(dir, m.str("name")).renameTo(dest)) throw HttpError(500, "Couldn't restore that.")
        dir.deleteRecursively()
        jsonReply(jsonOf("ok" to true, "space" to m.str("space"), "path" to dest.relativeTo(spaceRoot(m.str("space"), call.user)).invariantSeparatorsPath))
    }
    router.post("/api/files/trash/purge") { call ->
        slot(call, trashId(call)).deleteRecursively()
        jsonReply(jsonOf("ok" to true))
    }
    router.get("/api/files/trash/{id}/download") { call ->
        val dir = slot(call, call.param("id"))
        val item = File(dir, meta(dir).str("name"))
        if (!item.isFile) throw HttpError(400, "Only a file can be downloaded; restore the folder first.")
        fileReply(item, "application/octet-stream", mapOf("Content-Disposition" to "attachment; filename=\"${item.name}\""))
    }
    inventoryRoutes()
}

/** One scanned file; [set] is its content hash when another file has the same bytes, else "". */
private class Scanned(val id: String, val space: String, val path: String, val file: File, val size: Long, val modified: Long, var set: String = "")

/** A reviewed action: the files it names and, for a copy or move, the folder they go to. */
private class Plan(val ids: List<String>, val action: String, val toSpace: String, val toPath: String)

/** A scan: its files, the selected ids and the plans made from the selection. */
private class Inventory(val id: String, val user: String, val files: List<Scanned>) {
    val selected: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val plans = ConcurrentHashMap<String, Plan>()
}

private val inventories = ConcurrentHashMap<String, Inventory>()

private fun hashOf(f: File): String = f.inputStream().use { input ->
    val md = MessageDigest.getInstance("SHA-256"); val buf = ByteArray(65536)
    while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
    md.digest().joinToString("") { "%02x".format(it) }
}

/** Where a copy came from: the phone's camera backup, the old sync's move ("Old sync"), or the account's own files. */
private fun sourceOf(s: Scanned) = when (s.path.substringBefore('/')) { "Camera Backup" -> "backup"; "Old sync" -> "migrated"; else -> "files" }

private fun categoryOf(f: File) = CATEGORY.entries.firstOrNull { f.extension.lowercase() in it.value }?.key ?: "other"

fun StubServer.inventoryRoutes() {
    fun job(call: Call): Inventory = inventories[call.param("job")]?.takeIf { it.user == call.user.username } ?: throw HttpError(404, "That scan has ended. Scan again.")
    fun row(inv: Inventory, s: Scanned) = jsonOf(
        "id" to s.id, "name" to s.file.name, "space" to s.space, "path" to s.path, "sizeBytes" to s.size,
        "modified" to s.modified, "duplicateGroup" to s.set, "source" to sourceOf(s), "selected" to (s.id in inv.selected), "writable" to s.file.canWrite(),
        "duplicateCopies" to (if (s.set.isEmpty()) 0 else inv.files.count { it.set == s.set }),
    )
    // Extra copies: every file of a set but one.
    fun extras(files: List<Scanned>) = files.filter { it.set.isNotEmpty() }.groupBy { it.set }.values.flatMap { it.drop(1) }
    fun selectionJson(inv: Inventory): JsonObject {
        val chosen = inv.files.filter { it.id in inv.selected }
        return jsonOf("count" to chosen.size, "bytes" to chosen.sumOf { it.size }, "protectedCount" to 0, "items" to chosen.map { it.id })
    }
    // The rows the app's filters let through (StorageFilters.body: category, name, size and date bounds, duplicates).
    fun matching(inv: Inventory, q: (String) -> String?): List<Scanned> {
        val duplicates = q("duplicates") == "true"
        return inv.files.filter { s ->
            (q("category").let { it == null || it == "all" || it == categoryOf(s.file) }) &&
                (q("source").let { it == null || it == "all" || it == sourceOf(s) }) &&
                (q("name").isNullOrBlank() || s.file.name.contains(q("name")!!, ignoreCase = true)) &&
                (q("minBytes")?.toLongOrNull()?.let { s.size >= it } ?: true) && (q("maxBytes")?.toLongOrNull()?.let { s.size <= it } ?: true) &&
                (q("after")?.toLongOrNull()?.let { s.modified >= it } ?: true) && (q("before")?.toLongOrNull()?.let { s.modified <= it } ?: true) &&
                (!duplicates || s.set.isNotEmpty())
        }.let { rows -> if (duplicates) rows.sortedWith(compareBy({ it.set }, { it.modified })) else rows.sortedByDescending { it.size } }
    }

    router.post("/api/storage/inventory") { call ->
        val me = call.user
        val roots = listOf("home" to spaceRoot("home", me), "family" to spaceRoot("family", me))
        val files = roots.flatMap { (space, root) ->
            root.walkTopDown().filter { it.isFile }.map { f ->
                val path = f.relativeTo(root).invariantSeparatorsPath
                Scanned(sha256("$space/$path").take(16), space, path, f, f.length(), f.lastModified())
            }.toList()
        }
        // Same size first, then the same bytes: only a content match makes a verified set.
        files.groupBy { it.size }.values.filter { it.size > 1 }.forEach { same ->
            same.groupBy { hashOf(it.file) }.forEach { (hash, set) -> if (set.size > 1) set.forEach { it.set = hash } }
        }
        val inv = Inventory(java.util.UUID.randomUUID().toString(), me.username, files)
        inventories[inv.id] = inv
        val copies = extras(files)
        jsonReply(jsonOf(
            "id" to inv.id, "status" to "ready", "count" to copies.size, "bytes" to copies.sumOf { it.size },
            "verifiedSets" to files.map { it.set }.filter { it.isNotEmpty() }.toSet().size, "files" to files.size,
            // Manage storage's cards: the files scanned, and those of 100 MB or more (the app's large-files threshold).
            "usageBytes" to files.sumOf { it.size },
            "largest" to files.filter { it.size >= 100L * 1024 * 1024 }.let { big -> jsonOf("count" to big.size, "bytes" to big.sumOf { it.size }) },
        ))
    }
    router.get("/api/storage/inventory/{job}/items") { call ->
        val inv = job(call)
        val rows = matching(inv) { call.query[it] }
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        val page = rows.drop(offset).take(PAGE)
        // In duplicate mode the totals count the extra copies, as the duplicate summary reads them.
        val counted = if (call.query["duplicates"] == "true") extras(rows) else rows
        jsonReply(jsonOf(
            "items" to page.map { row(inv, it) }, "count" to counted.size, "bytes" to counted.sumOf { it.size },
            "verifiedSets" to rows.map { it.set }.filter { it.isNotEmpty() }.toSet().size,
            "nextOffset" to (offset + PAGE).takeIf { it < rows.size },
        ))
    }
    router.post("/api/storage/inventory/{job}/selection") { call ->
        val inv = job(call)
        val ids = (call.body["items"] as? JsonArray)?.map { (it as kotlinx.serialization.json.JsonPrimitive).content }.orEmpty()
        fun setOf(id: String) = inv.files.firstOrNull { it.id == id }?.set.orEmpty()
        val keepSource = call.body.stringOrNull("keepSource")
        when (val op = call.body.string("operation")) {
            "add" -> inv.selected += ids
            "remove" -> inv.selected -= ids.toSet()
            "clear" -> inv.selected.clear()
            "matching" -> { val f = call.body["filters"]?.jsonObject; inv.selected += matching(inv) { k -> f?.stringOrNull(k) }.map { it.id } }
            // Keep this copy: the other copies of its set are selected, this one is not.
            "keep-copy" -> ids.forEach { keep ->
                val set = setOf(keep)
                if (set.isNotEmpty()) { inv.selected += inv.files.filter { it.set == set && it.id != keep }.map { it.id }; inv.selected -= keep }
            }
            // A file's whole duplicate set.
            "duplicate-set" -> ids.map { setOf(it) }.filter { it.isNotEmpty() }.forEach { set -> inv.selected += inv.files.filter { it.set == set }.map { it.id } }
            // Every set (of the rows the filters let through) that holds a copy from keepSource keeps
            // those copies; its other copies are selected.
            "keep-source" -> {
                if (keepSource.isNullOrBlank()) throw HttpError(400, "Choose the source whose copies are kept.")
                val f = call.body["filters"]?.jsonObject
                matching(inv) { k -> if (k == "source") null else f?.stringOrNull(k) }.filter { it.set.isNotEmpty() }.groupBy { it.set }.values
                    .filter { set -> set.any { sourceOf(it) == keepSource } }
                    .forEach { set -> set.forEach { if (sourceOf(it) == keepSource) inv.selected -= it.id else inv.selected += it.id } }
            }
            // A rule keeps one copy of every set ("oldest" or "newest" by modification time) and selects the rest.
            "duplicate-rule" -> {
                val rule = call.body.stringOrNull("rule") ?: "oldest"
                if (rule != "oldest" && rule != "newest") throw HttpError(400, "Unknown rule: $rule")
                inv.files.filter { it.set.isNotEmpty() }.groupBy { it.set }.values.forEach { set ->
                    val kept = if (rule == "oldest") set.minBy { it.modified } else set.maxBy { it.modified }
                    inv.selected += set.filter { it !== kept }.map { it.id }; inv.selected -= kept.id
                }
            }
            else -> throw HttpError(400, "Unknown selection operation: $op")
        }
        // A keep-source selection names the source it kept, which the workspace confirms.
        jsonReply(if (call.body.string("operation") == "keep-source") JsonObject(selectionJson(inv) + ("keepSource" to JsonPrimitive(keepSource))) else selectionJson(inv))
    }
    router.post("/api/storage/inventory/{job}/reviews") { call ->
        val inv = job(call)
        val action = call.body.string("action")
        if (action !in setOf("trash", "copy", "move")) throw HttpError(400, "Unknown action: $action")
        val toSpace = call.body.str("toSpace"); val toPath = call.body.str("toPath")
        // A copy or move names an existing folder of the account's own spaces.
        if (action != "trash" && (toSpace !in setOf("home", "family") || toPath.split('/').any { it == "." || it == ".." } ||
                !File(spaceRoot(toSpace, call.user), toPath).isDirectory)) throw HttpError(400, "That folder isn't there any more.")
        val ids = (call.body["items"] as? JsonArray)?.map { (it as kotlinx.serialization.json.JsonPrimitive).content } ?: inv.selected.toList()
        val files = inv.files.filter { it.id in ids }
        if (files.isEmpty()) throw HttpError(400, "Nothing is selected.")
        val planId = java.util.UUID.randomUUID().toString()
        inv.plans[planId] = Plan(files.map { it.id }, action, toSpace, toPath)
        jsonReply(jsonOf("id" to planId, "action" to action, "keepFolder" to "", "toSpace" to toSpace, "toPath" to toPath, "count" to files.size,
            "bytes" to files.sumOf { it.size }, "items" to files.take(PAGE).map { row(inv, it) }, "nextOffset" to PAGE.takeIf { it < files.size }))
    }
    router.get("/api/storage/inventory/{job}/reviews/{plan}") { call ->
        val inv = job(call)
        val ids = inv.plans[call.param("plan")]?.ids ?: throw HttpError(404, "That plan has ended.")
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        val files = inv.files.filter { it.id in ids }
        jsonReply(jsonOf("items" to files.drop(offset).take(PAGE).map { row(inv, it) }, "nextOffset" to (offset + PAGE).takeIf { it < files.size }))
    }
    // Runs a plan: each file goes to the account's server trash, where it can be restored, or is
    // copied or moved into the plan's folder (a name already there is kept and the file skipped).
    router.post("/api/storage/inventory/{job}/actions") { call ->
        val inv = job(call)
        val plan = inv.plans.remove(call.body.string("planId")) ?: throw HttpError(404, "That plan has ended.")
        val folder = File(spaceRoot(plan.toSpace.ifEmpty { "home" }, call.user), plan.toPath)
        var moved = 0; var bytes = 0L
        for (s in inv.files.filter { it.id in plan.ids && it.file.isFile }) {
            val target = File(folder, s.file.name)
            val done = when (plan.action) {
                "trash" -> toTrash(call.user, s.file, s.space, s.path)
                "copy" -> !target.exists() && runCatching { s.file.copyTo(target) }.isSuccess
                else -> !target.exists() && s.file.renameTo(target)
            }
            if (done) { moved++; bytes += s.size }
            inv.selected -= s.id
        }
        // The scan no longer matches the disk; the app starts a new one when it refreshes.
        val left = inv.files.filter { it.file.isFile }
        left.groupBy { it.set }.forEach { (set, members) -> if (set.isNotEmpty() && members.size < 2) members.forEach { it.set = "" } }
        inventories[inv.id] = Inventory(inv.id, inv.user, left)
        jsonReply(jsonOf("id" to call.body.string("planId"), "status" to "done", "moved" to moved, "bytes" to bytes))
    }
    // Scans and actions here finish within the request, so stopping only reports the state.
    router.post("/api/storage/inventory/{job}/stop") { call -> jsonReply(jsonOf("id" to job(call).id, "status" to "ready")) }
    router.post("/api/storage/inventory/{job}/actions/stop") { call -> jsonReply(jsonOf("id" to job(call).id, "state" to "done")) }
}

private const val PAGE = 100

private fun JsonObject.str(key: String): String = stringOrNull(key).orEmpty()
private fun JsonObject.long(key: String): Long = longOrNull(key) ?: 0
