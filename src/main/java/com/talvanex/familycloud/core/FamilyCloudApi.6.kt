package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

// Serializable nested types for hidden photo unlocks, file moves and a simple ok result.
class FamilyCloudApi {

    // ---------- dataclass shapes ----------

    @Serializable
    data class Ok(val ok: Boolean = true, val revokedOtherSessions: Int = 0)

    /**
     * Source is space plus path; destination is toSpace plus toPath.
     */
    @Serializable
    data class MoveBody(val space: String, val path: String, val toSpace: String, val toPath: String)

    /**
     * Private, so only code inside FamilyCloudApi can construct or serialize this shape.
     */
    @Serializable
    private data class HiddenPhotoUnlock(val key: String, val expiresInMs: Long)

}
