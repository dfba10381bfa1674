package com.talvanex.familycloud.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client for one configured origin. The cookie jar is scoped to that origin and keeps the
 * session cookie only until its own expiry.
 */
class FamilyCloudApi(
    val baseUrl: String,
    private val store: SessionStore,
    /// Origin value sent with every request other than GET and HEAD.
    val originHeader: String = baseUrl,
    clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
    /// Per-call timeout for the JSON calls made here; zero leaves the client's own timeouts.
    private val jsonTimeoutMillis: Long = 0,
) {
    private var hiddenGeneration = 0L
    @Volatile private var hiddenGrant: HiddenPhotoGrant? = null
    /// Called after the server rejects this client's current session.
    var onUnauthorized: (() -> Unit)? = null

    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()
    private val hiddenLock = Any()
    private val origin = baseUrl.toHttpUrl()

    private val jar = object : CookieJar {
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val configured = baseUrl.toHttpUrl()
            // The token is sent only to the configured scheme, host and port; any other origin
            // gets no cookie.
            if (url.scheme != configured.scheme || url.host != configured.host || url.port != configured.port) return emptyList()
            val token = store.read() ?: return emptyList()
            return listOf(Cookie.Builder().name("session").value(token).domain(url.host).path("/").build())
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val configured = baseUrl.toHttpUrl()
            if (url.scheme != configured.scheme || url.host != configured.host || url.port != configured.port) return
            val session = cookies.find { it.name == "session" } ?: return
            // An expired or empty session cookie clears the stored token instead of saving it.
            if (session.expiresAt < System.currentTimeMillis() || session.value.isEmpty()) { store.write(null); return }
            store.write(session.value)
        }
    }

    val http: OkHttpClient = clientBuilder
        .cookieJar(jar)
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // Every method other than GET and HEAD gets the Origin and X-Requested-By headers.
            val mutating = request.method != "GET" && request.method != "HEAD"
            chain.proceed(
                if (mutating) request.newBuilder()
                    .header("Origin", originHeader)
                    .header("X-Requested-By", "family-cloud")
                    .build()
                else request,
            )
        })
        .addNetworkInterceptor(Interceptor { chain ->
            val request = chain.request()
            val url = request.url
            // Only the configured scheme, host and port, under /api/photos/hidden or below it, can
            // receive the key.
            val hiddenGet = url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port &&
                (url.encodedPath == "/api/photos/hidden" || url.encodedPath.startsWith("/api/photos/hidden/"))
            // A grant attached as a request tag takes precedence over the shared one. This lets
            // the lock DELETE carry the key after hiddenGrant has already been cleared.
            val grant = if (hiddenGet) request.tag(HiddenPhotoGrant::class.java) ?: hiddenGrant else null
            // Any caller-supplied key header is always stripped first, so only a grant checked
            // here can put one on the wire.
            val next = request.newBuilder().removeHeader("X-Hidden-Photos-Key")
            // The key header is added only while the grant belongs to the session now in the store
            // and its deadline has not passed. System.nanoTime is monotonic, so changing the wall
            // clock does not stretch or cut the grant.
            if (grant != null && grant.session == store.read() && grant.deadline > System.nanoTime())
                next.header("X-Hidden-Photos-Key", grant.key)
            chain.proceed(next.build())
        })
        .build()

    fun sessionToken(): String? = store.read()

    /// Perform a JSON API call with the same scoped cookie, origin, session recovery and timeout
    /// used by login and confirmations. The path must lie below /api/.
    fun requestJson(method: String, path: String, body: JsonElement? = null): JsonElement {
        // The check runs on the part before '?'. It rejects "." and ".." segments and backslashes,
        // so the URL cannot resolve outside /api/.
        require(path.startsWith("/api/") && path.substringBefore('?').split('/').none { it == ".." || it == "." } &&
            !path.contains('\\'))
        require(method in setOf("GET", "POST", "PUT", "DELETE"))
        val request = Request.Builder().url(baseUrl + path)
            .method(method, if (method == "POST" || method == "PUT") body?.toString()?.toRequestBody(jsonType) ?: "{}".toRequestBody(jsonType) else null)
            .build()
        val sentToken = store.read()
        // A positive value sets one deadline for the whole call, including reading the body.
        http.newCall(request).apply { if (jsonTimeoutMillis > 0) timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS) }.execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The session is cleared only when the rejected token is still the stored one, so a
            // newer login made meanwhile survives.
            if (!response.isSuccessful) { if (response.code == 401 && sentToken != null && store.read() == sentToken) { forgetSession(); onUnauthorized?.invoke() }; throw toError(response.code, text) }
            return json.decodeFromString(JsonElement.serializer(), text)
        }
    }

    /// Sends the Hidden password to the server and keeps the returned key only in memory, bound to
    /// the current session until it expires or is locked. Returns the key's lifetime in
    /// milliseconds, or null when a lock or a session change happened meanwhile.
    fun unlockHiddenPhotos(password: String): Long? {
        val session = store.read() ?: throw ApiException(401, "Sign in again to unlock Hidden photos.")
        val generation = synchronized(hiddenLock) { ++hiddenGeneration }
        val request = Request.Builder().url(baseUrl + "/api/photos/hidden/unlock")
            .post(json.encodeToString(HiddenPhotoPassword.serializer(), HiddenPhotoPassword(password)).toRequestBody(jsonType))
            .build()
        val sentToken = store.read()
        val unlocked = http.newCall(request)
            .apply { if (jsonTimeoutMillis > 0) timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS) }
            .execute().use { response ->
                val tx = response.body?.string().orEmpty()
                if (!response.isSuccessful) { if (response.code == 401 && sentToken != null && store.read() == sentToken) { forgetSession(); onUnauthorized?.invoke() }; throw toError(response.code, tx) }
                json.decodeFromString(HiddenPhotoUnlock.serializer(), tx)
            }
        // The key must be exactly 43 characters from A–Z, a–z, 0–9, '_' and '-'. The lifetime must
        // be from 1 ms up to 600_000 ms (10 minutes).
        if (!unlocked.key.matches(Regex("^[A-Za-z0-9_-]{43}$")) || unlocked.expiresInMs !in 1..600_000)
            throw IOException("Cloudbox returned an invalid Hidden photos unlock. Try again.")
        synchronized(hiddenLock) {
            // A lock, or a newer unlock, bumps the generation while this request is in flight.
            // That unlock result, or a session change, is then discarded and null is returned.
            if (generation == hiddenGeneration && store.read() == session) {
                // For example, 600_000 ms gives a deadline of now + 600_000_000_000 ns.
                hiddenGrant = HiddenPhotoGrant(session, unlocked.key, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(unlocked.expiresInMs))
                return unlocked.expiresInMs
            }
        }
        return null
    }

    /// Removes the local header grant and asks the server to clear its key. Bumping the generation
    /// keeps a still-running unlock from reapplying access afterwards.
    fun lockHiddenPhotos() {
        // With no grant held, nothing is sent. The generation is still bumped, so a running unlock
        // is cancelled.
        val grant = synchronized(hiddenLock) {
            ++hiddenGeneration
            hiddenGrant.also { hiddenGrant = null }
        } ?: return
        val request = Request.Builder().url(baseUrl + "/api/photos/hidden/unlock").delete()
            .tag(HiddenPhotoGrant::class.java, grant).build()
        // The lock runs in the background and network failures are ignored. The response is closed
        // so the connection is released.
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    /// Locks Hidden photos, then clears the stored session.
    fun forgetSession() {
        // Locking first drops the grant and bumps the generation before the session is cleared.
        lockHiddenPhotos()
        store.write(null)
    }

    /** Fetches the app version manifest, bypassing caches. */
    fun appVersion(): VersionInfo {
        val request = Request.Builder().url("$baseUrl/app/version.json")
            .header("Cache-Control", "no-cache").build()
        val sentToken = store.read()
        http.newCall(request).apply {
            if (jsonTimeoutMillis > 0) timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            return json.decodeFromString(VersionInfo.serializer(), text)
        }
    }

    /** Returns null instead of throwing when the version manifest can't be fetched. */
    fun latestAppVersion(): VersionInfo? = try {
        appVersion()
    } catch (_: Exception) {
        null
    }

    /// Signs in; the server sets the session cookie, which the cookie jar stores.
    @Throws(IOException::class)
    fun login(username: String, password: String): LoginResult {
        val request = Request.Builder().url("$baseUrl/api/login")
            .post(json.encodeToString(Credentials.serializer(), Credentials(username, password)).toRequestBody(jsonType))
            .build()
        val sentToken = store.read()
        http.newCall(request).apply { if (jsonTimeoutMillis > 0) timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS) }.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Only the exact session value this request sent is dropped, not a newer one.
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            return json.decodeFromString(LoginResult.serializer(), text)
        }
    }

    /// Reports an uploaded file's path, size and hash to the server.
    @Throws(IOException::class)
    fun confirmBackup(path: String, size: Long, hash: String): BackupReceipt {
        val request = Request.Builder().url("$baseUrl/api/backup/confirm")
            .post(json.encodeToString(BackupProof.serializer(), BackupProof(path, size, hash)).toRequestBody(jsonType))
            .build()
        val sentToken = store.read()
        http.newCall(request).apply { if (jsonTimeoutMillis > 0) timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS) }.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            return json.decodeFromString(BackupReceipt.serializer(), text)
        }
    }
}
