// A stand-in for the family's home server, used by tests and local runs: the admin area.
// Members and invitations are data: they change the accounts in users.json and
// dataDir/invitations.json. Status, hub, report refresh and server control are about machines and
// programs this stand-in does not run: status figures are read from this machine (its disks, its
// memory, /proc/uptime), the services are the list in dataDir/services.json with the state a job
// gives them, and a server-control job is kept and reported back, never carried out.
package com.talvanex.familycloud.stubs

import java.io.File
import java.lang.management.ManagementFactory
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The features an admin can switch per member (the app's FeatureAccessChoices). */
private val FEATURES = listOf("files", "family", "photos", "videos", "music", "audiobooks", "requests")

/** Admin state that is not the accounts themselves; one per server. */
private class AdminState {
    val reviews = mutableMapOf<String, Long>() // delete-review token → userId
    var checkedAt = 0L
}
private val states = java.util.WeakHashMap<StubServer, AdminState>()
private val StubServer.admin: AdminState get() = synchronized(states) { states.getOrPut(this) { AdminState() } }

/** The server-control jobs sent so far, kept in dataDir/server-control.json. */
private val StubServer.jobsFile: File get() = File(dataDir, "server-control.json")
private fun StubServer.jobs(): List<JsonObject> =
    if (jobsFile.isFile) Json.parseToJsonElement(jobsFile.readText()).jsonArray.map { it.jsonObject } else emptyList()

/**
 * The server's services (the apps server control names: jellyfin, navidrome, …), listed in
 * dataDir/services.json as [{name, installed, latest, state}]; none when the file is absent. They
 * stand in for the machine's services: a control job changes the state kept here (a restart leaves
 * the service "running", an update also installs the latest version), and no real service is touched.
 */
private val StubServer.servicesFile: File get() = File(dataDir, "services.json")
internal fun StubServer.services(): List<JsonObject> =
    if (servicesFile.isFile) Json.parseToJsonElement(servicesFile.readText()).jsonArray.map { it.jsonObject } else emptyList()
private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

fun StubServer.adminRoutes() {
    val invitesFile = File(dataDir, "invitations.json")
    fun invites(): MutableList<JsonObject> =
        if (invitesFile.isFile) Json.parseToJsonElement(invitesFile.readText()).jsonArray.map { it.jsonObject }.toMutableList() else mutableListOf()
    fun member(call: Call): Account =
        accounts.byId(call.body.longOrNull("userId") ?: throw HttpError(400, "Missing field: userId")) ?: throw HttpError(404, "No such member.")
    // The last admin stays: without one, nobody could manage the family any more.
    fun keepAnAdmin(a: Account) {
        if (a.isAdmin && accounts.all().count { it.isAdmin && !it.disabled } <= 1) throw HttpError(409, "${a.displayName} is the only admin. Make someone else an admin first.", "LAST_ADMIN")
    }
    fun done(): Reply { accounts.saveUsers(); return jsonReply(jsonOf("ok" to true)) }

    router.get("/api/admin/users", Access.ADMIN) {
        jsonReply(jsonOf("users" to accounts.all().map { a ->
            jsonOf(
                "id" to a.id, "username" to a.username, "displayName" to a.displayName, "isAdmin" to a.isAdmin,
                "disabled" to a.disabled, "deleting" to false, "mustChangePassword" to a.mustChangePassword,
                "sessionCount" to accounts.sessionCount(a.id), "usageBytes" to accounts.usageBytes(a),
                "quotaBytes" to a.quotaBytes, "access" to (a.access ?: FEATURES),
            )
        }))
    }
    router.post("/api/admin/users/name", Access.ADMIN) { call ->
        val a = member(call)
        val name = call.body.string("displayName").trim()
        if (name.isEmpty() || name.length > 80) throw HttpError(400, "Give a name of 1 to 80 characters.")
        // Two members under one name could not be told apart in lists and shares.
        if (accounts.all().any { it.id != a.id && it.displayName.equals(name, true) }) throw HttpError(409, "Another member is already called $name.", "NAME_TAKEN")
        a.displayName = name
        done()
    }
    router.post("/api/admin/users/quota", Access.ADMIN) { call ->
        val a = member(call)
        val quota = call.body.longOrNull("quotaBytes") ?: throw HttpError(400, "Missing field: quotaBytes")
        if (quota < 0) throw HttpError(400, "A storage limit can't be negative.")
        a.quotaBytes = quota
        done()
    }
    router.post("/api/admin/users/role", Access.ADMIN) { call ->
        val a = member(call)
        val admin = call.body.boolOrNull("isAdmin") ?: throw HttpError(400, "Missing field: isAdmin")
        if (!admin) keepAnAdmin(a)
        a.isAdmin = admin
        done()
    }
    router.put("/api/admin/users/access", Access.ADMIN) { call ->
        val a = member(call)
        val feature = call.body.string("feature")
        if (feature !in FEATURES) throw HttpError(400, "Unknown feature: $feature")
        // null means every feature, so the first switch turns it into the explicit list.
        val now = a.access ?: FEATURES
        a.access = if (call.body.boolOrNull("enabled") == true) (now + feature).distinct() else now - feature
        done()
    }
    router.post("/api/admin/users/delete-review", Access.ADMIN) { call ->
        val a = member(call)
        if (!a.disabled) throw HttpError(409, "Block ${a.displayName} before deleting the account.", "NOT_DISABLED")
        keepAnAdmin(a)
        val token = UUID.randomUUID().toString()
        synchronized(admin) { admin.reviews[token] = a.id }
        val files = accounts.homeDir(a).walkTopDown().count { it.isFile }
        jsonReply(jsonOf(
            "token" to token, "userId" to a.id, "displayName" to a.displayName, "username" to a.username,
            "usageBytes" to accounts.usageBytes(a), "fileCount" to files,
        ))
    }
    router.post("/api/admin/users/{kind}", Access.ADMIN) { call ->
        val a = member(call)
        when (call.param("kind")) {
            "disable" -> {
                if (a.id == call.user.id) throw HttpError(409, "You can't block your own account.")
                keepAnAdmin(a); a.disabled = true; accounts.revokeSessions(a.id)
            }
            "enable" -> a.disabled = false
            "sign-out" -> accounts.revokeSessions(a.id, keep = call.token)
            "delete" -> {
                // Only with the token of a review of this very member, typed name and all.
                val token = call.body.string("token")
                val reviewed = synchronized(admin) { admin.reviews.remove(token) }
                if (reviewed != a.id) throw HttpError(409, "Review the deletion again.", "REVIEW_REQUIRED")
                if (call.body.stringOrNull("confirmName")?.trim() != a.displayName) throw HttpError(400, "Type ${a.displayName} to confirm.")
                accounts.remove(a)
                accounts.homeDir(a).deleteRecursively()
            }
            else -> throw HttpError(404, "Not found: ${call.param("kind")}")
        }
        done()
    }

    router.get("/api/admin/invitations", Access.ADMIN) { jsonReply(jsonOf("invitations" to invites())) }
    router.post("/api/admin/invitations", Access.ADMIN) { call ->
        val name = call.body.string("displayName").trim()
        if (name.isEmpty()) throw HttpError(400, "Give the new member's name.")
        val userId = call.body.longOrNull("userId")
        val code = UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
        val issued = jsonOf(
            "id" to UUID.randomUUID().toString(), "displayName" to name,
            "username" to userId?.let { accounts.byId(it)?.username }, "userId" to userId,
            "role" to "member", "status" to "pending", "purpose" to (call.body.stringOrNull("purpose") ?: "join"),
            "access" to (call.body["access"] as? JsonArray ?: JsonArray(emptyList())), "code" to code,
            "createdAt" to System.currentTimeMillis(),
        )
        synchronized(invitesFile) { writeAtomically(invitesFile, JsonArray(invites() + issued).toString()) }
        jsonReply(issued)
    }
    router.post("/api/admin/invitations/{id}/revoke", Access.ADMIN) { call ->
        synchronized(invitesFile) {
            val all = invites()
            if (!all.removeIf { it["id"]?.jsonPrimitive?.content == call.param("id") }) throw HttpError(404, "No such invitation.")
            writeAtomically(invitesFile, JsonArray(all).toString())
        }
        jsonReply(jsonOf("ok" to true))
    }

    router.get("/api/admin/status", Access.ADMIN) { jsonReply(statusJson()) }
    router.post("/api/admin/status/refresh", Access.ADMIN) {
        synchronized(admin) { admin.checkedAt = System.currentTimeMillis() }
        jsonReply(jsonOf("ok" to true))
    }
    // What needs the admin's eye, from the same checks as the issue list, and this machine's disks
    // as the drives. It runs no apps and no off-site backup, so those read as none and unknown.
    router.get("/api/admin/hub", Access.ADMIN) {
        jsonReply(jsonOf(
            "attention" to issues().map { jsonOf("id" to it["id"], "title" to it["title"], "severity" to "warning") },
            "checkedAt" to admin.checkedAt, "appsRunning" to services().count { it.text("state") == "running" }, "appsTotal" to services().size,
            "drives" to File.listRoots().filter { it.totalSpace > 0 }.map { jsonOf("id" to it.path, "label" to it.path, "connected" to true) },
            "activity" to activity(),
        ))
    }

    router.get("/api/admin/server-control", Access.ADMIN) {
        jsonReply(jsonOf("configured" to true, "jobs" to synchronized(admin) { jobs() }))
    }
    router.post("/api/admin/server-control", Access.ADMIN) { call ->
        if (call.body.boolOrNull("confirmed") != true) throw HttpError(400, "Confirm the request first.", "NOT_CONFIRMED")
        val action = call.body.string("action")
        val target = call.body.string("target")
        if (action !in setOf("check", "update", "reboot", "restart")) throw HttpError(400, "Unknown action: $action")
        val id = call.body.stringOrNull("requestId") ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // A listed service takes the job's effect on its kept state; anything else is kept and
        // reported back only, and the log says so.
        val listed = action in setOf("restart", "update") && synchronized(admin) {
            val all = services()
            all.any { it.text("name") == target }.also { found ->
                if (found) writeAtomically(servicesFile, JsonArray(all.map { s ->
                    if (s.text("name") != target) s
                    else JsonObject(s + mapOf("state" to JsonPrimitive("running")) + if (action == "update") mapOf("installed" to s["latest"]!!) else emptyMap())
                }).toString())
            }
        }
        val (message, done) = if (listed) "${if (action == "update") "Updated" else "Restarted"} $target; it is running." to "$target is running"
            else "Recorded $action of $target; the stand-in server changes no services." to "Recorded only: no service was touched"
        val job = jsonOf(
            "id" to id, "action" to action, "target" to target, "actor" to call.user.username, "createdAt" to now, "updatedAt" to now,
            "state" to "succeeded", "message" to message, "log" to listOf("Received $action $target from ${call.user.username}", done),
        )
        synchronized(admin) { writeAtomically(jobsFile, JsonArray(jobs().filter { it["id"]?.jsonPrimitive?.content != id } + job).toString()) }
        jsonReply(job)
    }
}

/**
 * The hub's recent activity: the latest of what this server keeps (the sessions opened, the
 * server-control jobs sent, the media and storage requests made), newest first, as {at, text, ok, result}.
 */
private fun StubServer.activity(): List<JsonObject> {
    fun kept(name: String) = File(dataDir, name).takeIf { it.isFile }?.let { f -> Json.parseToJsonElement(f.readText()).jsonArray.map { it.jsonObject } }.orEmpty()
    fun who(id: Long?) = id?.let { accounts.byId(it) }?.username ?: "someone"
    val events = accounts.signIns().map { (id, at) -> jsonOf("at" to at, "text" to "${who(id)} signed in", "ok" to true, "result" to "") } +
        synchronized(admin) { jobs() }.map { jsonOf("at" to it.longOrNull("createdAt"), "text" to "${it.text("actor")}: ${it.text("action")} ${it.text("target")}", "ok" to (it.text("state") != "failed"), "result" to it.text("message")) } +
        kept("requests.json").map { jsonOf("at" to it.longOrNull("createdAt"), "text" to "${it.text("username")} asked for ${it.text("title")}", "ok" to true, "result" to it.text("status")) } +
        kept("storage-requests.json").map { jsonOf("at" to runCatching { java.time.Instant.parse(it.text("createdAt")).toEpochMilli() }.getOrNull(), "text" to "${who(it.longOrNull("userId"))} asked for more space", "ok" to true, "result" to it.text("status")) }
    return events.sortedByDescending { it.longOrNull("at") ?: 0 }.take(5)
}

/** Problems found on this machine; empty until the first refresh, as a real report would be. */
private fun StubServer.issues(): List<JsonObject> {
    if (admin.checkedAt == 0L) return emptyList()
    val out = mutableListOf<JsonObject>()
    // A disk that is more than 90 % full is the one thing this stand-in can really check.
    for (root in File.listRoots()) if (root.totalSpace > 0 && root.usableSpace < root.totalSpace / 10) out += jsonOf(
        "id" to "disk:${root.path}", "title" to "Disk ${root.path} is nearly full",
        "message" to "Only ${root.usableSpace / 1_048_576} MB of ${root.totalSpace / 1_048_576} MB is free.",
        "target" to "storage", "recovery" to "Delete or move files, then check again.",
    )
    synchronized(admin) { jobs().filter { it["state"]?.jsonPrimitive?.content == "failed" } }.forEach { job ->
        out += jsonOf("id" to "job:${job["id"]?.jsonPrimitive?.content}", "title" to "A server job failed",
            "message" to (job["message"]?.jsonPrimitive?.content ?: ""), "target" to "updates", "recovery" to "")
    }
    return out
}

private fun StubServer.statusJson(): JsonObject {
    val roots = File.listRoots().filter { it.totalSpace > 0 }
    val total = roots.sumOf { it.totalSpace }
    val free = roots.sumOf { it.usableSpace }
    val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
    val checkedAt = admin.checkedAt
    val issues = issues()
    // Older than an hour reads as stale, as the app's issue page expects.
    val state = when { checkedAt == 0L -> "unknown"; System.currentTimeMillis() - checkedAt > 3_600_000 -> "stale"; else -> "ready" }
    val uptime = runCatching { File("/proc/uptime").readText().trim().substringBefore(' ').toDouble().toLong() }.getOrNull()
    val volumes = roots.map { r ->
        jsonOf(
            "id" to r.path, "label" to r.path, "totalBytes" to r.totalSpace, "usedBytes" to r.totalSpace - r.freeSpace,
            "freeBytes" to r.usableSpace, "reservedBytes" to r.freeSpace - r.usableSpace, "sharedDownloadBytes" to 0,
            "complete" to true, "allocation" to "shared", "available" to true,
        )
    }
    return jsonOf(
        "summaryRefreshing" to false, "alerts" to emptyList<Any>(),
        "members" to accounts.all().map { jsonOf("id" to it.id, "displayName" to it.displayName) },
        "userCount" to accounts.all().size, "disabledUsers" to accounts.all().count { it.disabled },
        // Media requests still waiting, from the requests the server keeps (RequestsRoutes).
        "pendingMediaRequests" to File(dataDir, "requests.json").takeIf { it.isFile }?.readText().orEmpty().split("\"status\":\"pending\"").size.minus(1),
        // Storage requests still waiting, from those the server keeps (StorageRoutes).
        "pendingStorageRequests" to (File(dataDir, "storage-requests.json").takeIf { it.isFile }?.let { f ->
            Json.parseToJsonElement(f.readText()).jsonArray.count { it.jsonObject.text("status") == "pending" }
        } ?: 0),
        "allocatedBytes" to accounts.all().sumOf { it.quotaBytes }, "totalBytes" to total, "freeBytes" to free, "available" to true,
        "uptimeSeconds" to uptime,
        // This machine's load and memory, where the summaries read them (beside the summary, not in it).
        "resources" to jsonOf(
            "cpuPercent" to ((os?.cpuLoad ?: 0.0).coerceAtLeast(0.0) * 100),
            "memoryUsedBytes" to os?.let { it.totalMemorySize - it.freeMemorySize }, "memoryTotalBytes" to os?.totalMemorySize,
        ),
        "issueStatus" to jsonOf("state" to state, "count" to issues.size, "checkedAt" to checkedAt, "items" to issues),
        "summary" to jsonOf(
            "measuredAt" to System.currentTimeMillis(), "volumes" to volumes,
            "acquisition" to jsonOf("configured" to false, "indexersConnected" to 0, "services" to emptyList<Any>(), "issues" to emptyList<Any>()),
            "maintenance" to jsonOf("configured" to true, "services" to services().map { jsonOf("name" to it.text("name"), "state" to it.text("state"), "message" to it.text("state")) }),
            "software" to jsonOf(
                "stale" to false, "checkedAt" to checkedAt, "services" to services().map {
                    jsonOf("name" to it.text("name"), "installed" to it.text("installed"), "latest" to it.text("latest"), "automatic" to false,
                        "state" to if (it.text("installed") == it.text("latest")) "current" else "update_available")
                },
                "security" to jsonOf("os" to jsonOf(
                    "version" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
                    "rebootRequired" to File("/var/run/reboot-required").exists(),
                )),
            ),
        ),
    )
}
