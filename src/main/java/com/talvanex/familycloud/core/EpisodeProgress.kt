/*
 * Holds one episode's playback position, watched flag and update time.
 */
package com.talvanex.familycloud.core

data class EpisodeProgress(
    val id: String,
    val season: Int,
    val episode: Int,
    val position: Double,
    val watched: Boolean,
    val updated: Long,
)
