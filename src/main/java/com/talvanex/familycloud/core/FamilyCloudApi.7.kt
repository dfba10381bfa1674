package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

class FamilyCloudApi {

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

}
