package com.talvanex.familycloud.ui

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** The user-editable appearance. Every field has a default, so missing fields
 *  in stored settings fall back to these values. The version markers are written even at
 *  their defaults: readFamStyle migrates a save whose text lacks them. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class FamStyle(
    val palette: Int = 0,
    val mode: String = "dark",
    /** Optional color overrides; empty string = no override. */
    val accent: String = "",
    val canvas: String = "",
    val tint: String = "",
    val material: String = "liquid",
    val blur: Float = 2.0f,
    val refraction: Float = 48f,
    val opacity: Float = 0.38f,
    val corners: String = "soft",
    val text: String = "default",
    val spacing: String = "roomy",
    val navigation: String = "workspace",
    /** Pinned library ids, in user order. */
    val pinned: List<String> = listOf("files", "photos", "videos", "admin", "family"),
    val mediaLayout: String = "streaming",
    val fileLayout: String = "list",
    val photoLayout: String = "timeline",
    val faceSize: Int = 1,
    val detailStyle: String = "page",
    val start: String = "home",
    /** Version marker for the workspace/Home tile model. */
    @EncodeDefault val workspaceVersion: Int = 1,
    val homeTiles: List<String> = listOf(
        "files", "photos", "videos", "music", "books",
        "documents", "family", "my_requests"
    ),
    val homeSections: List<String> = HOME_SECTIONS,
    val homeHidden: List<String> = emptyList(),
    val homeTileLayout: String = "icons",
    /** The tiles' order as the layout panels edit it (HomeLayoutAllowedPanel); reset empties it. */
    val homeTileOrder: List<String> = emptyList(),
    /** Version marker for Home card changes. */
    val homeVersion: Int = 0,
    val homeTipsSeen: List<String> = emptyList(),
    val homeStorageDetails: Boolean = true,
    val homeAdminStorageExpanded: Boolean = true,
    val homeAdminStats: List<String> = listOf(
        "disk", "breakdown", "media_requests", "storage_requests",
        "health", "alerts", "people", "resources", "updates"
    ),
    /** Version marker for the admin summary card layout. */
    @EncodeDefault val adminSummaryVersion: Int = 3,
    val homeRecentLimit: Int = 3
)
