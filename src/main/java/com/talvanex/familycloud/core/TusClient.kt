/*
 * Uploads a file to the NAS in resumable pieces using tus 1.0.0 requests sent through the shared
 * api.http client. create posts the total length and base64-encoded metadata, and returns the
 * upload's Location as a path under api.baseUrl. offset asks with a HEAD request how many bytes
 * the NAS already holds. patch streams at most one chunk from a given offset and returns the
 * offset the NAS acknowledges. A caller creates an upload once, then passes each returned offset
 * into the next patch until it reaches the total size, and uses offset to resume after an
 * interruption.
 */
package com.talvanex.familycloud.core

import java.io.IOException
import java.io.InputStream
import java.util.Base64

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink

/**
 * Resumable upload to the NAS, speaking the tus protocol.
 */
class TusClient(private val api: FamilyCloudApi, private val chunkSize: Long = DEFAULT_CHUNK_SIZE) {

    /**
     * The path always starts with a slash, and offset and patch append it to api.baseUrl.
     */
    data class Created(val relativeLocation: String)

    /** Start an upload and receive the URL to send its bytes to. */
    fun create(
        filenameNfc: String,
        space: String,
        destPath: String,
        sizeBytes: Long,
        metadata: Map<String, String> = emptyMap()
    ): Created {
        /**
         * Metadata is comma-separated "key value" pairs with base64 values, so filename "a.jpg"
         * and space "home" give "filename YS5qcGc=,space aG9tZQ==".
         */
        val parts = buildString {
            append("filename ").append(encodeBase64(filenameNfc))
            append(",space ").append(encodeBase64(space))
            // An empty destPath leaves the path pair out entirely.
            if (destPath.isNotEmpty()) append(",path ").append(encodeBase64(destPath))
            for ((key, value) in metadata) {
                // A key outside METADATA_KEYS throws IllegalArgumentException before any request
                // is made; keys are appended unencoded.
                require(key in METADATA_KEYS)
                append(",").append(key).append(" ").append(encodeBase64(value))
            }
        }
        api.http.newCall(
            Request.Builder()
                .url("${api.baseUrl}/api/tus")
                .header("Tus-Resumable", "1.0.0")
                .header("Upload-Length", sizeBytes.toString())
                .header("Upload-Metadata", parts)
                .post(ByteArray(0).toRequestBody())
                .build()
        ).execute().use { response ->
            if (response.code != 201) throw tusError(response.code, response.body?.string())
            val location = response.header("Location")
                ?: throw IOException("The NAS accepted the upload but did not say where to send it.")
            val path = location.removePrefix(api.baseUrl)
            return Created(if (path.startsWith("/")) path else "/$path")
        }
    }

    /** Where a previous attempt left off, or null when the upload is unknown. */
    fun offset(relativeLocation: String): Long? {
        api.http.newCall(
            Request.Builder()
                .url(api.baseUrl + relativeLocation)
                .header("Tus-Resumable", "1.0.0")
                .head()
                .build()
        ).execute().use { response ->
            // Both answers mean the NAS no longer knows the upload; they are not errors.
            if (response.code == 404 || response.code == 410) return null
            // A null result from the 404 or 410 check tells the caller to create a new upload,
            // while any other failure throws, as does a success without a numeric Upload-Offset.
            if (!response.isSuccessful) throw tusError(response.code, response.body?.string())
            return response.header("Upload-Offset")?.toLongOrNull()
                ?: throw IOException("The NAS did not report how much of the file it has.")
        }
    }

    /**
     * Send up to one chunk from [offset], streaming straight from the stream
     * that [open] returns. Returns the offset the NAS acknowledged.
     */
    fun patch(relativeLocation: String, offset: Long, totalSize: Long, open: () -> InputStream): Long {
        // With a total of 20 MiB, an offset of 16 MiB and 8 MiB chunks, this sends 4 MiB.
        val length = minOf(chunkSize, totalSize - offset)
        val body = object : RequestBody() {
            override fun contentType() = OCTET
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // Each run of writeTo opens a fresh stream and skips to offset, so every write of
                // the body starts at the same byte.
                open().use { input ->
                    skipFully(input, offset)
                    val buffer = ByteArray(64 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        // Each read is capped at what remains, so exactly length bytes reach the
                        // sink.
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read <= 0) throw IOException(
                            "The file ended earlier than expected. It may have changed since it was queued."
                        )
                        sink.write(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
        }
        api.http.newCall(
            Request.Builder()
                .url(api.baseUrl + relativeLocation)
                .header("Tus-Resumable", "1.0.0")
                .header("Upload-Offset", offset.toString())
                .header("Content-Type", "application/offset+octet-stream")
                .patch(body)
                .build()
        ).execute().use { response ->
            if (!response.isSuccessful) throw tusError(response.code, response.body?.string())
            // The caller should continue from this acknowledged value, which may be less than
            // offset plus length.
            return response.header("Upload-Offset")?.toLongOrNull()
                ?: throw IOException("The NAS did not confirm the received bytes.")
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so keep skipping
     * until the resume point is reached.
     */
    private fun skipFully(input: InputStream, bytes: Long) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            // A skip of zero or less at end of stream would otherwise loop forever.
            if (skipped <= 0) throw IOException("Could not reach the resume point in the file.")
            remaining -= skipped
        }
    }

    private fun tusError(status: Int, body: String?): ApiException {
        // A missing or blank response body is replaced by a fixed message.
        val message = body?.trim()?.takeIf { it.isNotBlank() }
            ?: "The upload failed in a way the NAS did not explain. Try again."
        return ApiException(status, message)
    }

    private fun encodeBase64(value: String): String =
        Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

    companion object {
        /** 8 MiB per PATCH request. */
        const val DEFAULT_CHUNK_SIZE = 8L * 1024 * 1024

        internal val OCTET = "application/offset+octet-stream".toMediaType()

        // The only metadata keys the client may send.
        private val METADATA_KEYS = setOf("originalName", "capturedWallMs", "modifiedWallMs", "ifVersion")
    }

}
