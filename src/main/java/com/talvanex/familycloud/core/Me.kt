package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: Long, val username: String, val isAdmin: Boolean, val mustChangePassword: Boolean,
    val usageBytes: Long = 0, val cameraBytes: Long = 0, val quotaBytes: Long = 0,
    val displayName: String = "",
    val access: List<String>? = null,
) {
    /**
     * An empty or whitespace-only displayName falls back to username, so name shows something.
     */
    val name: String get() = displayName.ifBlank { username }

    /** "admin" or "member", the form the frame's admin checks compare against. */
    val role: String get() = if (isAdmin) "admin" else "member"
}
