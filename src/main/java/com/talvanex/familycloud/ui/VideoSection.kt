/*
 * Video sections with a label, route and optional collection; OVERVIEW has none.
 */
package com.talvanex.familycloud.ui

enum class VideoSection(val label: String, val route: String, val collection: String? = null) {
    OVERVIEW("videos_overview", "home"),
    MOVIES("movies", "movies", "movies"),
    TV("tv", "tv", "tvshows"),
}
