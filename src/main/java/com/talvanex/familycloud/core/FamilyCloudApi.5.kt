/*
 * Declares a client built from a base URL and family token, with serializable folder and
 * hidden-photo password bodies and a private hidden-photo grant that starts out null.
 */
package com.talvanex.familycloud.core

import io.ktor.client.engine.HttpClientEngine
import kotlinx.serialization.Serializable

class FamilyCloudApi(
    baseUrl: String,
    familyToken: String,
    httpClientEngine: HttpClientEngine? = null,
) {
    private data class HiddenPhotoGrant(
        val session: String,
        val key: String,
        val deadline: Long,
    )

    @Serializable private data class HiddenPhotoPassword(val password: String)
    @Serializable data class FolderBody(val space: String, val path: String, val name: String)
    @Serializable data class FolderPathBody(val space: String, val path: String, val relPath: String)
    /**
     * Null means no grant is held.
     */
    private var hiddenPhotoGrant: HiddenPhotoGrant? = null
}
