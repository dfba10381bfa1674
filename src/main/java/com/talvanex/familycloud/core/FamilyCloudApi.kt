package com.talvanex.familycloud.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
            // (for a tagged grant, the session cookie this request carries) and its deadline has
            // not passed. System.nanoTime is monotonic, so changing the wall clock does not stretch
            // or cut the grant.
            val sentSession = if (grant != null && grant === request.tag(HiddenPhotoGrant::class.java))
                request.header("Cookie")?.removePrefix("session=") else store.read()
            if (grant != null && grant.session == sentSession && grant.deadline > System.nanoTime())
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
        require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE"))
        val request = Request.Builder().url(baseUrl + path)
            .method(method, if (method == "POST" || method == "PUT" || method == "PATCH") body?.toString()?.toRequestBody(jsonType) ?: "{}".toRequestBody(jsonType) else null)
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

    /// Same checks and session handling as requestJson, for calls whose reply the caller ignores:
    /// the body may be empty or not JSON, so only the HTTP status is returned.
    fun requestStatus(method: String, path: String, body: JsonElement? = null): Int {
        require(path.startsWith("/api/") && path.substringBefore('?').split('/').none { it == ".." || it == "." } &&
            !path.contains('\\'))
        require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE"))
        val request = Request.Builder().url(baseUrl + path)
            .method(method, if (method == "POST" || method == "PUT" || method == "PATCH") body?.toString()?.toRequestBody(jsonType) ?: "{}".toRequestBody(jsonType) else null)
            .build()
        val sentToken = store.read()
        http.newCall(request).apply { if (jsonTimeoutMillis > 0) timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS) }.execute().use { response ->
            // The body is read only for the error message; on success it is just closed.
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            return response.code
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
            .header("Cookie", "session=${grant.session}")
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

    /**
     * Sends the fingerprint, then polls the verification resource until it is confirmed, the poll
     * window ends or [shouldContinue] turns false. A 404 from the start request falls back to
     * [confirmBackup]; a 404 while polling starts a new verification.
     */
    @Throws(IOException::class)
    fun verifyBackup(
        path: String,
        size: Long,
        hash: String,
        shouldContinue: () -> Boolean = { true },
        pollWindowMillis: Long = 120_000,
    ): BackupReceipt {
        // Zero or negative windows are rejected with IllegalArgumentException.
        require(pollWindowMillis > 0)
        // If the caller has already cancelled, nothing is sent.
        if (!shouldContinue()) return BackupReceipt(false)
        val body = json.encodeToString(BackupProof(path, size, hash))
        val started = try {
            verifyBackupStart(body)
        } catch (e: ApiException) {
            // An explicit 404 falls back to the whole-file confirmation.
            if (e.status != 404) throw e
            // The fallback result is returned as is, with no polling.
            return confirmBackup(path, size, hash)
        }
        // The deadline uses nanoTime, so changes to the wall clock cannot stretch or shorten the
        // window.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(pollWindowMillis)
        var verification = started
        while (shouldContinue()) {
            // This runs on every pass, including after a restart. The resource must report this
            // file's size and an id of exactly 32 lowercase hex characters.
            val validResource = verification.totalBytes == size &&
                verification.id.matches(Regex("^[a-f0-9]{32}$"))
            if (!validResource) {
                throw IOException("The server returned an invalid backup verification. Keep your phone original and retry.")
            }
            // Confirmation needs the flag, the state and a full read of all size bytes to agree.
            // Any one alone is not enough.
            if (verification.confirmed && verification.state == "confirmed" && verification.readBytes == size) {
                return BackupReceipt(true)
            }
            // Anything other than an unconfirmed "verifying" state is not a confirmation.
            if (verification.state != "verifying" || verification.confirmed) {
                throw IOException("The server has not confirmed this original. Keep your phone original and retry.")
            }
            val remainingNanos = deadline - System.nanoTime()
            val remainingMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos)
            // When the window runs out, the result is an unconfirmed receipt rather than an
            // exception.
            if (remainingMillis <= 0) return BackupReceipt(false)
            try {
                // The wait is capped at 500 ms and never runs past the deadline. For example, with
                // 300 ms left it sleeps 300 ms.
                Thread.sleep(minOf(500L, remainingMillis))
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt()
                return BackupReceipt(false)
            }
            // Cancellation or the deadline may arrive during the sleep, so both are checked again
            // before polling.
            if (!shouldContinue() || System.nanoTime() >= deadline) return BackupReceipt(false)
            try {
                val request = Request.Builder()
                    .url(baseUrl + "/api/backup/verification/${verification.id}")
                    .get()
                    .build()

                val sentToken = store.read()
                val call = http.newCall(request)
                if (jsonTimeoutMillis > 0) {
                    // This timeout covers the whole call, from connecting through reading the
                    // body.
                    call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
                }
                verification = call.execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // The session is dropped only if the token that was rejected is still the
                        // stored one. If a newer sign-in replaced it during the call, it stays. A
                        // call sent with no token clears nothing.
                        if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                            forgetSession()
                            onUnauthorized?.invoke()
                        }
                        throw toError(response.code, text)
                    }
                    json.decodeFromString<BackupVerification>(text)
                }
            } catch (e: ApiException) {
                // A 404 means the verification resource is gone; start a new one.
                if (e.status != 404) throw e
                // The restart reuses the same proof body. The new id and size are checked again at
                // the top of the loop.
                verification = verifyBackupStart(body)
            }
        }
        // This is reached only when shouldContinue turns false between polls.
        return BackupReceipt(false)
    }

    fun list(space: String, path: String): Listing {
        // Both values are encoded so that separators such as & or = in a path cannot break the
        // query.
        val url = "$baseUrl/api/files/list?space=${encode(space)}&path=${encode(path)}"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Listing>(text)
        }
    }

    @Throws(IOException::class)
    fun logout() {
        var text = ""
        // Runs before any request, so it still happens when the server is unreachable.
        lockHiddenPhotos()
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/logout")
                .post("".toRequestBody(null))
                .build()

            val sentToken = store.read()
            val call = http.newCall(request)
            if (jsonTimeoutMillis > 0) {
                call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
            }
            call.execute().use { response ->
                text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                        forgetSession()
                        onUnauthorized?.invoke()
                    }
                    throw toError(response.code, text)
                }
                // A 2xx reply that does not decode as Ok still throws. The finally block clears
                // the token either way.
                json.decodeFromString<Ok>(text)
            }
        } finally {
            // Forget this device's token whether or not the server acknowledged.
            store.write(null)
        }
    }

    /**
     * Changes the signed-in account's password, sending [current] along with the new one.
     */
    fun changePassword(current: String, new: String): Ok {
        val body = json.encodeToString(PasswordChange(current, new))
        val request = Request.Builder()
            .url("$baseUrl/api/change-password")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
        }
    }

    /** Renames an item. */
    fun rename(space: String, path: String, newName: String): Ok {
        val body = json.encodeToString(RenameBody(space, path, newName))
        val request = Request.Builder()
            .url("$baseUrl/api/files/rename")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
        }
    }

    /** Moves an item to [toPath] in [toSpace]. */
    fun move(space: String, path: String, toSpace: String, toPath: String): Ok {
        val body = json.encodeToString(MoveBody(space, path, toSpace, toPath))
        val request = Request.Builder()
            .url("$baseUrl/api/files/move")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
        }
    }

    /** Deletes an item. */
    fun delete(space: String, path: String): Ok {
        val body = json.encodeToString(DeleteBody(space, path))
        val request = Request.Builder()
            .url("$baseUrl/api/files/delete")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
        }
    }

    /** Creates a folder named [name]. */
    fun newFolder(space: String, path: String, name: String): Ok {
        val body = json.encodeToString(FolderBody(space, path, name))
        val request = Request.Builder()
            .url("$baseUrl/api/files/folder")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
        }
    }

    /**
     * Moves an item only while it still carries [version], the one seen when it was staged; null
     * moves whatever is there. Returns the server's conflict when the item changed meanwhile,
     * otherwise null.
     */
    fun move(space: String, path: String, toSpace: String, toPath: String, version: String?): ApiException? {
        val body = json.encodeToString(MoveBody(space, path, toSpace, toPath, version))
        val request = Request.Builder()
            .url("$baseUrl/api/files/move")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            // 409 is the server refusing a changed snapshot; the caller reports it per item
            // instead of stopping the whole paste.
            if (response.code == 409) return@use toError(response.code, text)
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
            null
        }
    }

    /**
     * Copies an item, checked against the [versions] seen when it was staged; null copies whatever
     * is there. Returns the server's conflict when the item changed meanwhile, otherwise null.
     */
    fun transfer(space: String, path: String, toSpace: String, toPath: String, versions: List<String>?): ApiException? {
        val body = json.encodeToString(CopyBody(space, path, toSpace, toPath, versions))
        val request = Request.Builder()
            .url("$baseUrl/api/files/copy")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.code == 409) return@use toError(response.code, text)
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            // The copy reply carries nothing the caller reads.
            null
        }
    }

    /**
     * Makes sure the folder [relPath] exists under [path], creating it when missing, so callers
     * need not list first.
     */
    fun ensureFolder(space: String, path: String, relPath: String): Ok {
        val body = json.encodeToString(FolderPathBody(space, path, relPath))
        val request = Request.Builder()
            .url("$baseUrl/api/files/ensure-folder")
            .post(body.toRequestBody(jsonType))
            .build()

        val sentToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && sentToken != null && store.read() == sentToken) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, text)
            }
            json.decodeFromString<Ok>(text)
        }
    }

    /**
     * Posts the JSON body to the backup verification endpoint. A 401 clears the session
     * and notifies the listener, but only if the stored session did not change meanwhile.
     */
    private fun verifyBackupStart(body: String): BackupVerification {
        val request = Request.Builder()
            .url("$baseUrl/api/backup/verification")
            .post(body.toRequestBody(jsonType))
            .build()
        // Token is read before the call so a 401 only clears a session still equal to it; a
        // session stored while the request ran is kept.
        val expectedToken = store.read()
        val call = http.newCall(request)
        // Zero or negative keeps the client's own call timeout.
        if (jsonTimeoutMillis > 0) {
            call.timeout().timeout(jsonTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        return call.execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                if (response.code == 401 && expectedToken != null &&
                    store.read() == expectedToken
                ) {
                    forgetSession()
                    onUnauthorized?.invoke()
                }
                throw toError(response.code, raw)
            }
            json.decodeFromString<BackupVerification>(raw)
        }
    }

    @Serializable data class BackupProof(val path: String, val size: Long, val sha256: String)

    @Serializable data class BackupReceipt(val confirmed: Boolean)

    /// The signed-in account, as the server knows it now.
    fun me(): Me = json.decodeFromJsonElement(Me.serializer(), requestJson("GET", "/api/me"))

    /// Server liveness; the splash times this call to show the latency on sign-in.
    fun health(): Health = json.decodeFromJsonElement(Health.serializer(), requestJson("GET", "/api/health"))

    /// Saved watch state of every video, for resuming playback.
    fun state(): JsonElement = requestJson("GET", "/api/media/state")

    /// A video-host entry link with no item, used to warm the workspace before it is opened.
    fun videoWorkspace(): JsonElement = requestJson("POST", "/api/media/jellyfin/connect", JsonObject(emptyMap()))

    /// A video-host entry link that opens [itemId]; null leaves the field out and opens the library.
    fun videoLaunch(itemId: String?): JsonElement = requestJson(
        "POST", "/api/media/jellyfin/connect",
        JsonObject(if (itemId == null) emptyMap() else mapOf("itemId" to JsonPrimitive(itemId))),
    )

    /// Pause, resume or retry-import one acquisition queue entry; the reply carries nothing used.
    fun postDownloadAction(kind: String, id: String, action: String): Int =
        requestStatus("POST", "/api/admin/media/acquisition/${encode(kind)}/downloads/${encode(id)}/${encode(action)}")

    /// Absolute URL for a path under this origin, so the image loader sends the session cookie.
    fun mediaUrl(path: String): String = baseUrl + path

    /// Legacy gallery thumbnail. No query is added, since callers append their own ?r= reload key.
    fun thumbUrl(id: String): String = "$baseUrl/api/gallery/thumb/${encode(id)}"

    /// Legacy gallery full-screen preview.
    fun previewUrl(id: String): String = "$baseUrl/api/gallery/preview/${encode(id)}"

    /// One page of the legacy gallery; a null cursor starts from the newest.
    fun gallery(cursor: String?): GalleryPage = json.decodeFromJsonElement(
        GalleryPage.serializer(),
        requestJson("GET", if (cursor == null) "/api/gallery" else "/api/gallery?cursor=${encode(cursor)}"),
    )

    /// Thumbnail states of the given legacy gallery ids.
    fun galleryPoll(ids: List<String>): PollResult = json.decodeFromJsonElement(
        PollResult.serializer(),
        requestJson("POST", "/api/gallery/poll", json.encodeToJsonElement(PollBody.serializer(), PollBody(ids))),
    )

    /// The same poll as galleryPoll, returned raw because its callers also read replacement rows.
    fun statuses(ids: List<JsonPrimitive>): JsonElement =
        requestJson("POST", "/api/gallery/poll", JsonObject(mapOf("ids" to JsonArray(ids))))

    /// Copies a legacy gallery photo into [toSpace].
    fun gallerySave(publicId: String, toSpace: String): Ok = json.decodeFromJsonElement(
        Ok.serializer(),
        requestJson("POST", "/api/gallery/save", json.encodeToJsonElement(SaveBody.serializer(), SaveBody(publicId, toSpace))),
    )

    /// Turns a failed reply into an ApiException carrying the server's message and code. A body
    /// that is not an ErrorBody (a proxy page, say) keeps its text, or the status when empty.
    private fun toError(status: Int, text: String): ApiException {
        val body = runCatching { json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
        return ApiException(status, body?.error ?: text.ifBlank { "The server answered $status." }, body?.code)
    }

    private fun encode(value: String): String = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    @Serializable
    data class Credentials(val username: String, val password: String)

    /**
     * Decoding accepts missing confirmed and readBytes, but fails when totalBytes is absent.
     */
    @Serializable
    private data class BackupVerification(
        val id: String,
        val state: String,
        val confirmed: Boolean = false,
        val readBytes: Long = 0L,
        val totalBytes: Long
    )

    @Serializable
    data class DeleteBody(val space: String, val path: String)

    // ---------- dataclass shapes ----------

    @Serializable
    data class Ok(val ok: Boolean = true, val revokedOtherSessions: Int = 0)

    /**
     * Source is space plus path; destination is toSpace plus toPath. A null ifVersion is left out
     * of the JSON, so the four-argument move sends the same body as before.
     */
    @Serializable
    data class MoveBody(val space: String, val path: String, val toSpace: String, val toPath: String, val ifVersion: String? = null)

    /** Same shape as MoveBody; a null ifVersions is left out and copies without a version check. */
    @Serializable
    data class CopyBody(val space: String, val path: String, val toSpace: String, val toPath: String, val ifVersions: List<String>? = null)

    /**
     * Private, so only code inside FamilyCloudApi can construct or serialize this shape.
     */
    @Serializable
    private data class HiddenPhotoUnlock(val key: String, val expiresInMs: Long)

    /**
     * Property names are the serialized keys, so renaming a field changes the wire format.
     */
    @Serializable
    data class RenameBody(
        val space: String,
        val path: String,
        val newName: String
    )

    @Serializable
    data class PasswordChange(
        val currentPassword: String,
        val newPassword: String
    )

    @Serializable
    data class PollBody(
        val ids: List<String>
    )

    /**
     * Keeps session, key and deadline in one value so they are always set or cleared together.
     */
    private data class HiddenPhotoGrant(
        val session: String,
        val key: String,
        val deadline: Long,
    )

    @Serializable private data class HiddenPhotoPassword(val password: String)
    @Serializable data class FolderBody(val space: String, val path: String, val name: String)
    @Serializable data class FolderPathBody(val space: String, val path: String, val relPath: String)

    @Serializable data class SaveBody(val publicId: String, val toSpace: String)

    /**
     * Missing notes decode as empty; versionCode and versionName stay required.
     */
    @Serializable
    data class VersionInfo(val versionCode: Int, val versionName: String, val notes: String = "")
}
