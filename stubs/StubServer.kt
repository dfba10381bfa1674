// A stand-in for the family's home server, used by the app's tests and local runs. It answers the
// endpoints the app calls in the shapes the app's client reads, and keeps real
// state in a data folder. This file holds the server, its router and the helpers every area uses;
// each area adds its routes from its own file (AuthRoutes.kt is the first).
package com.talvanex.familycloud.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The server. Tests start it in-process on a free port (`StubServer(tmpDir).start()`, then point
 * the app at [baseUrl]); `main` starts it from the command line. [seedFile] is read only when
 * [dataDir] has no users.json yet, so a data folder keeps its accounts across restarts.
 */
class StubServer(val dataDir: File, private val port: Int = 0, seedFile: File = File("stubs/seed.json")) {
    /** The whole seed file; areas other than accounts (e.g. people tags for photos) read their part. */
    val seed: JsonObject = if (seedFile.isFile) Json.parseToJsonElement(seedFile.readText()).jsonObject else JsonObject(emptyMap())
    val router = Router()
    val accounts: Accounts
    val photos: PhotoStore

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        dataDir.mkdirs()
        accounts = Accounts(dataDir, seed)
        photos = PhotoStore(dataDir)
        // The space layout every area shares: home per account, then the shared spaces.
        for (space in SHARED_SPACES) File(dataDir, "spaces/$space").mkdirs()
        File(dataDir, "app").mkdirs()
        authRoutes()
        storageRoutes()
        storageMapRoutes()
        photoRoutes()
        filesRoutes()
        adminRoutes()
        homeRoutes()
        backupRoutes()
        mediaRoutes()
        audioRoutes()
        requestsRoutes()
        syncRoutes()
        tvRoutes()
    }

    /** http://127.0.0.1:PORT, the value the app is given as its server address (and sends as Origin). */
    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(http) { "not started" }.address.port}"

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        // Daemon threads, so a test JVM that forgets stop() still exits.
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { exchange -> dispatch(exchange) }
        server.start()
        http = server; pool = executor
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    /** The folder behind a space: `home` is the account's own, the rest are shared by the family. */
    fun spaceRoot(space: String, account: Account): File = when (space) {
        "home" -> accounts.homeDir(account)
        in SHARED_SPACES -> File(dataDir, "spaces/$space")
        else -> throw HttpError(400, "Unknown space: $space")
    }

    private fun dispatch(exchange: HttpExchange) {
        val reply = try {
            val method = exchange.requestMethod.uppercase()
            val (route, params) = router.match(method, exchange.requestURI.rawPath)
            val call = Call(this, exchange, params)
            if (method != "GET" && method != "HEAD") checkCsrf(call)
            if (route.access != Access.PUBLIC) {
                val account = accounts.accountFor(call.token) ?: throw HttpError(401, "Your session has ended. Sign in again.", "UNAUTHORIZED")
                call.account = account
                // The app reads this code as "show the password screen" (ApiException.needsPasswordChange);
                // 403 and not 401, so the client keeps the session it needs to change the password.
                if (route.access >= Access.USER && account.mustChangePassword)
                    throw HttpError(403, "Change your password before going on.", "PASSWORD_CHANGE_REQUIRED")
                if (route.access == Access.ADMIN && !account.isAdmin) throw HttpError(403, "Only a family admin can do that.", "ADMIN_REQUIRED")
            }
            route.handler(call)
        } catch (e: HttpError) {
            errorReply(e.status, e.message ?: "", e.code)
        } catch (e: Exception) {
            System.err.println("stub server: ${exchange.requestMethod} ${exchange.requestURI}: $e")
            e.printStackTrace()
            errorReply(500, "The server hit an error: ${e.message}", "INTERNAL")
        }
        send(exchange, reply)
    }

    /**
     * CSRF guard, as the app's client meets it: every request but GET/HEAD carries
     * `X-Requested-By: family-cloud` and `Origin: <its base URL>`. The origin must be this server's,
     * reached either as 127.0.0.1 or by the Host the client addressed (e.g. localhost:PORT).
     */
    private fun checkCsrf(call: Call) {
        if (call.header("X-Requested-By") != "family-cloud") throw HttpError(403, "Request refused: missing X-Requested-By header.", "CSRF")
        val origin = call.header("Origin")?.trimEnd('/')?.lowercase()
        val own = setOfNotNull(baseUrl, call.header("Host")?.let { "http://$it" }).map { it.lowercase() }
        if (origin == null || origin !in own) throw HttpError(403, "Request refused: wrong Origin.", "CSRF")
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        try {
            // A body the handler left unread is drained, so the client's kept-alive connection
            // stays usable for its next request.
            exchange.requestBody.use { it.readAllBytes() }
            reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val noBody = exchange.requestMethod.equals("HEAD", true) || reply.write == null || reply.length == 0L
            if (noBody && reply.length >= 0 && reply.write != null) exchange.responseHeaders.set("Content-Length", reply.length.toString())
            // The JDK server reads -1 as "no body" and 0 as "chunked, length unknown".
            exchange.sendResponseHeaders(reply.status, if (noBody) -1 else if (reply.length < 0) 0 else reply.length)
            if (!noBody) exchange.responseBody.use { reply.write!!(it) }
        } catch (e: java.io.IOException) {
            // The client went away mid-reply (a cancelled download); nothing to answer.
        } finally {
            exchange.close()
        }
    }

    companion object {
        val SHARED_SPACES = listOf("family", "movies", "tv", "music")
    }
}

/** Start command: `StubServerKt [port=8765] [dataDir=target/stub-data] [seed=stubs/seed.json]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val data = File(args.getOrNull(1) ?: "target/stub-data")
    val seed = File(args.getOrNull(2) ?: "stubs/seed.json")
    val server = StubServer(data, port, seed).start()
    println("Family cloud stand-in at ${server.baseUrl}, data in ${data.absolutePath}")
    Thread.currentThread().join()
}

// ---- routing ----

/** Who may call a route. USER and ADMIN are refused while the account must change its password. */
enum class Access { PUBLIC, SESSION, USER, ADMIN }

class Route(val method: String, val segments: List<String>, val access: Access, val handler: (Call) -> Reply)

/**
 * Method + path pattern → handler. Patterns are literal segments, `{name}` for one segment and
 * `{name...}` (last) for the rest of the path, e.g. `/api/media/items/{id}/state`, `/app/{file...}`.
 */
class Router {
    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, access: Access = Access.USER, handler: (Call) -> Reply) {
        routes += Route(method.uppercase(), pattern.trim('/').split('/'), access, handler)
    }
    fun get(pattern: String, access: Access = Access.USER, handler: (Call) -> Reply) = add("GET", pattern, access, handler)
    fun post(pattern: String, access: Access = Access.USER, handler: (Call) -> Reply) = add("POST", pattern, access, handler)
    fun put(pattern: String, access: Access = Access.USER, handler: (Call) -> Reply) = add("PUT", pattern, access, handler)
    fun delete(pattern: String, access: Access = Access.USER, handler: (Call) -> Reply) = add("DELETE", pattern, access, handler)

    /** The route and its captured segments; 404 when no pattern fits, 405 when only the method is wrong. */
    fun match(method: String, rawPath: String): Pair<Route, Map<String, String>> {
        val parts = rawPath.trim('/').split('/').map { decodeSegment(it) }
        val fits = routes.mapNotNull { r -> capture(r.segments, parts)?.let { r to it } }
        // HEAD falls back to the GET route (the JDK server then drops the body).
        return fits.firstOrNull { it.first.method == method }
            ?: fits.firstOrNull { method == "HEAD" && it.first.method == "GET" }
            ?: if (fits.isEmpty()) throw HttpError(404, "Not found: $rawPath", "NOT_FOUND")
            else throw HttpError(405, "$method is not allowed on $rawPath", "METHOD_NOT_ALLOWED")
    }

    private fun capture(pattern: List<String>, parts: List<String>): Map<String, String>? {
        val out = mutableMapOf<String, String>()
        for ((i, seg) in pattern.withIndex()) {
            if (seg.startsWith("{") && seg.endsWith("...}")) {
                out[seg.substring(1, seg.length - 4)] = parts.drop(i).joinToString("/")
                return out
            }
            val part = parts.getOrNull(i) ?: return null
            if (seg.startsWith("{") && seg.endsWith("}")) out[seg.substring(1, seg.length - 1)] = part
            else if (seg != part) return null
        }
        return if (parts.size == pattern.size) out else null
    }

    // A '+' in a path segment is a plus, not a space (URLDecoder is for query strings).
    private fun decodeSegment(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
}

/** A failure the client should see: status plus the body `{"error": message, "code": code}`. */
class HttpError(val status: Int, message: String, val code: String? = null) : Exception(message)

/** One request as a handler sees it. */
class Call(val server: StubServer, val exchange: HttpExchange, val params: Map<String, String>) {
    val method: String = exchange.requestMethod.uppercase()
    /** The signed-in account; set by the router for every route that is not PUBLIC. */
    var account: Account? = null
    val user: Account get() = account ?: throw HttpError(401, "Your session has ended. Sign in again.", "UNAUTHORIZED")

    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
    }
    val token: String? by lazy { cookie("session")?.takeIf { it.isNotEmpty() } }
    val bodyBytes: ByteArray by lazy { exchange.requestBody.readBytes() }

    /** The body as a JSON object; an empty body reads as `{}` (the app posts `""` to logout). */
    val body: JsonObject by lazy {
        val text = bodyBytes.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw HttpError(400, "The request body is not a JSON object.", "BAD_REQUEST") }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params[name] ?: throw HttpError(400, "Missing $name", "BAD_REQUEST")
    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.substringBefore('=') == name }?.substringAfter('=')
}

// ---- replies ----

/** A reply: status, type, headers and a body writer; length -1 = unknown (sent chunked). */
class Reply(
    val status: Int,
    val contentType: String?,
    val length: Long,
    val headers: Map<String, String> = emptyMap(),
    val write: ((OutputStream) -> Unit)?,
)

fun bytesReply(bytes: ByteArray, type: String, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, type, bytes.size.toLong(), headers) { it.write(bytes) }

fun jsonReply(body: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    bytesReply(body.toString().toByteArray(), "application/json; charset=utf-8", status, headers)

fun fileReply(file: File, type: String, headers: Map<String, String> = emptyMap()) =
    Reply(200, type, file.length(), headers) { out -> file.inputStream().use { it.copyTo(out) } }

fun errorReply(status: Int, message: String, code: String? = null) =
    jsonReply(jsonOf("error" to message, "code" to (code ?: defaultCode(status))), status)

private fun defaultCode(status: Int) = when (status) {
    400 -> "BAD_REQUEST"; 401 -> "UNAUTHORIZED"; 403 -> "FORBIDDEN"; 404 -> "NOT_FOUND"
    405 -> "METHOD_NOT_ALLOWED"; 409 -> "CONFLICT"; else -> "ERROR"
}

// ---- JSON helpers ----

/** Builds a JSON object from Kotlin values: `jsonOf("ok" to true, "items" to listOf(...))`. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    is Array<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** Reads a request field; a missing required one is a 400 the app shows as is. */
fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: throw HttpError(400, "Missing field: $key", "BAD_REQUEST")
fun JsonObject.stringOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.longOrNull(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
fun JsonObject.boolOrNull(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
