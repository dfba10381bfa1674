/*
 * Lists the app's navigable screens, each paired with a fixed string key.
 */
package com.talvanex.familycloud.ui

/** A navigable destination. */
enum class Destination(val key: String) {
    HOME("home"), FILES("files"), PHOTOS("photos"),
    FAMILY("family"), VIDEOS("videos"), MOVIES("movies"), TV("tv"),
    MUSIC("music"), BOOKS("books"), DOCUMENTS("documents"),
    /**
     * The REQUESTS key is "my_requests", so a key can differ from its constant's name.
     */
    ADMIN("admin"), ADD_MEDIA("add_media"), REQUESTS("my_requests"), STORAGE("storage"),
    SETTINGS("settings"),
}
