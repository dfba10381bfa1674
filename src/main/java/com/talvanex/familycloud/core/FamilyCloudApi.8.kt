/*
 * Takes a base URL and a lambda that may return a null token, and nests two kotlinx-serializable
 * payload classes.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

class FamilyCloudApi(
    baseUrl: String,
    private val tokenProvider: () -> String?
) {


    @Serializable data class SaveBody(val publicId: String, val toSpace: String)

    /**
     * Notes defaults to empty, so payloads without notes still decode.
     */
    @Serializable
    data class VersionInfo(val versionCode: Int, val versionName: String, val notes: String = "")
}
