/*
 * Holds one item's playback state as an immutable value; only the first five fields are required,
 * the rest default to empty, zero or false.
 */
package com.talvanex.familycloud.data

data class Playing(
    val key: String,
    val title: String,
    val cover: String?,
    val kind: String,
    val itemId: String,
    val trackId: String = "",
    val ticket: String = "",
    val position: Long = 0,
    val duration: Long = 0,
    val playing: Boolean = false,
    val ended: Boolean = false,
    val episode: Boolean = false,
    val audioTracks: List<VideoAudioTrack> = emptyList(),
    val selectedAudioTrack: String = "",
)
