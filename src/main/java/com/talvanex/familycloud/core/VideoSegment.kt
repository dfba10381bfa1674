package com.talvanex.familycloud.core

/** One timed interval of a video, such as an intro or an outro. */
data class VideoSegment(
    val type: String,
    val startMs: Long,
    val endMs: Long
)
