/*
 * Sends a backup verification request to the server as JSON over OkHttp and decodes the reply as a
 * BackupVerification. The HTTP client is built once, with its cache turned off. Session state
 * lives in the SessionStore, which is read before the call and checked again when a 401 comes
 * back. Failed responses are thrown as the error built by toError.
 */
package com.talvanex.familycloud.core

import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FamilyCloudApi(
    baseUrl: String,
    private val store: SessionStore,
    private var onUnauthorized: (() -> Unit)? = null,
    httpClient: OkHttpClient? = null,
    private val jsonTimeoutMillis: Long = 0,
    timeoutMillis: Long = 15_000,
) {
    private val baseUrl = baseUrl.trimEnd('/')
    private val json: Json = Json
    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * A supplied client is copied through newBuilder and keeps its own timeouts; timeoutMillis
     * only sets the timeouts of a freshly built client.
     */
    private val http: OkHttpClient = httpClient?.newBuilder()?.cache(null)?.build()
        ?: OkHttpClient.Builder()
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .cache(null)
            .build()

    /**
     * Posts the JSON body to the backup verification endpoint. A 401 clears the session
     * and notifies the listener, but only if the stored session did not change meanwhile.
     */
    private fun verifyBackupStart(body: String): BackupVerification {
        val request = Request.Builder()
            .url("$baseUrl/api/backup/verification")
            .post(body.toRequestBody(jsonType))
            .build()
        // The token is captured before sending, so a 401 that answers an older session does not
        // wipe a session stored while the call ran.
        val expectedToken = store.read()
        val call = http.newCall(request)
        if (jsonTimeoutMillis > 0) {
            // This replaces the whole-call timeout for this call only; zero or a negative value
            // keeps the client's setting.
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
            // The default Json instance throws on keys not declared in BackupVerification.
            json.decodeFromString<BackupVerification>(raw)
        }
    }

    @Serializable data class BackupProof(val path: String, val size: Long, val sha256: String)

    @Serializable data class BackupReceipt(val confirmed: Boolean)
}
