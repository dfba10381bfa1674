package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

class FamilyCloudApi {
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
}
