package com.talvanex.familycloud.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the family cloud HTTP API. Every request reads the token from [store] just before it
 * is sent, and every non-2xx reply is turned into an exception by toError.
 */
class FamilyCloudApi internal constructor(
    private val baseUrl: String,
    private val store: SessionStore,
    private val jsonTimeoutMillis: Long = 0,
) {
    /**
     * Unknown keys are ignored so that extra fields in server replies do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    /**
     * One client serves every call. When jsonTimeoutMillis is positive, each call gets its own
     * timeout; at 0 the client defaults apply.
     */
    private val http = OkHttpClient()

    /**
     * Fires when the server rejects a session that was still the active one.
     */
    var onUnauthorized: (() -> Unit)? = null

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
}
