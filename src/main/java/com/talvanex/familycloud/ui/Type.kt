package com.talvanex.familycloud.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.talvanex.familycloud.R

/**
 * Only these weights are bundled. Other requested weights resolve to the closest one provided.
 */
val PlexSans = FontFamily(
    Font(R.font.ibm_plex_sans_light, FontWeight.Light),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
)

/** The hub cards (HubStyle.kt and the admin pieces) name the mono family in lower case. */
@get:JvmName("getPlexMonoFamily")
val plexMono get() = PlexMono

val PlexMono = FontFamily(
    Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_mono_semibold, FontWeight.SemiBold),
)
