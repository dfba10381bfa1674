/*
 * Identifies a document by account, space and path. It checks all three when it is built, and it
 * round-trips through a URL-safe Base64 id of its JSON form.
 */
package com.talvanex.familycloud.core

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CloudDocument(
    val account: String,
    val space: String,
    val path: String,
) {
    init {
        // The account is CloudFiles' own id: 32 hex digits, a UUID without its dashes.
        require(account.matches(Regex("[0-9a-f]{32}")))
        require(mediaFileSpaces.contains(space) || space in setOf("root", "home", "family"))
        require(path.length <= 4096 && !path.contains('\\') && path.none { it.code < 32 || it.code == 127 })
        // Each slash-separated segment must be non-empty and not . or .., so "a//b" and leading or
        // trailing slashes fail.
        if (path.isNotEmpty()) path.split('/').forEach { require(it.isNotEmpty() && it != "." && it != "..") }
        require(space != "root" || path.isEmpty())
    }

    fun id(): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(Json.encodeToString(serializer(), this).toByteArray())

    /**
     * copy reruns init, so a child of a root document fails, and path "a" plus "b" gives "a/b".
     */
    fun child(name: String) = copy(path = if (path.isEmpty()) name else "$path/$name")

    companion object {
        fun parse(id: String): CloudDocument {
            require(id.length <= 8192)
            return Json.decodeFromString(
                serializer(),
                String(Base64.getUrlDecoder().decode(id)),
            )
        }
    }
}
