package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Release manifest of the app; the SHA-256 of the APK is mandatory. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val notes: String = ""
) {
    /**
     * After parse, versionName matches the version pattern and holds no slash; "1.4.0-beta.2"
     * gives "/app/famapp-1.4.0-beta.2.apk".
     */
    val apkPath: String get() = "/app/famapp-$versionName.apk"

    companion object {
        /** Parses and validates a manifest, bounding its size and the lengths of its fields. */
        fun parse(text: String): AppRelease {
            // Size is checked before decoding, so an oversized manifest is never parsed.
            require(text.length <= 32_768)
            val release = Json { ignoreUnknownKeys = true }.decodeFromString<AppRelease>(text)
            require(release.versionCode > 0)
            require(
                release.versionName.matches(
                    Regex("""[0-9]+\.[0-9]+\.[0-9]+(?:-[A-Za-z0-9.-]+)?"""))
            )
            require(release.versionName.length <= 48 && release.notes.length <= 4_000)
            require(release.sha256.matches(Regex("""[a-fA-F0-9]{64}""")))
            // Lowercased so the digest compares equal to lowercase hex whatever case the manifest
            // used.
            return release.copy(sha256 = release.sha256.lowercase())
        }
    }
}
