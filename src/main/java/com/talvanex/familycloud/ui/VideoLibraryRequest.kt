/*
 * Pairs a section with a random UUID token, so repeated requests stay distinct.
 */
package com.talvanex.familycloud.ui

import java.util.UUID

data class VideoLibraryRequest(
    val section: VideoSection,
    val token: String = UUID.randomUUID().toString(),
)
