/*
 * Defines three media sections; each holds a title and a hint string plus ordered pairs of a kind
 * identifier and its label.
 */
package com.talvanex.familycloud.ui

enum class MediaDownloadSection(
    val title: String,
    val hint: String,
    val kinds: List<Pair<String, String>>,
) {
    VIDEOS(
        "download_find_video", "download_search_video",
        listOf("movie" to "movies", "tv" to "download_type_tv"),
    ),
    MUSIC(
        "download_find_music", "download_search_music",
        listOf("artist" to "download_type_artist", "music" to "download_type_album"),
    ),
    BOOKS(
        "download_find_books", "download_search_books",
        listOf("audiobook" to "download_type_audiobook", "ebook" to "download_type_ebook"),
    );

    /**
     * True only for VIDEOS, the single section flagged as video.
     */
    val video get() = this == VIDEOS
}
