/*
 * Maps destinations to their glyphs and supplies the icon() builder that FcIcons also uses. Unlike
 * FcIcons, suiteSymbols is built eagerly when this file's class first initializes, so the first
 * call to icon or suiteIcon parses all twelve suite glyphs, even when that call comes from reading
 * an FcIcons property. suiteIcon looks a destination up in that map and falls back to FcIcons only
 * for missing keys. The JvmName annotation makes the Java-visible class FcIconsKt rather than
 * FcIconsKtKt.
 */
@file:JvmName("FcIconsKt")

package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Filled 24dp glyphs, drawn in white, for the suite's destinations.

@Suppress("LongMethod")
private val suiteSymbols: Map<Destination, ImageVector> = mapOf(
    Destination.REQUESTS to icon(
        "Requests",
        "M20,3H4c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V5c0,-1.1 -0.9,-2 -2,-2z" +
            " M20,12h-4c0,2.2 -1.8,4 -4,4s-4,-1.8 -4,-4H4V5h16v7z",
    ),
    Destination.STORAGE to icon(
        "Storage",
        "M2,20h20v-4H2v4z M4,17h2v2H4v-2z M2,4v4h20V4H2z M6,7H4V5h2v2z M2,14h20v-4H2v4z" +
            " M4,11h2v2H4v-2z",
    ),
    Destination.ADD_MEDIA to icon(
        "Add media",
        "M19,11h-6V5h-2v6H5v2h6v6h2v-6h6z",
    ),
    Destination.VIDEOS to icon(
        "Videos",
        "M3,5h18v14H3z M10,9v6l5,-3z",
    ),
    Destination.MOVIES to icon(
        "Movies",
        "M4,3h16v18H4z M6,5v3h2V5z M10,5v3h4V5z M16,5v3h2V5z M6,10v4h12v-4z M6,16v3h2v-3z" +
            " M10,16v3h4v-3z M16,16v3h2v-3z",
    ),
    Destination.TV to icon(
        "Television",
        "M3,5h8L7,1h2l3,3 3,-3h2l-4,4h8v15H3z M5,7v11h14V7z",
    ),
    Destination.MUSIC to icon(
        "Music",
        "M10,3v12a4,4 0,1 0,2,3V7h7V3z",
    ),
    Destination.BOOKS to icon(
        "Audiobooks",
        "M3,4c4,-1 6,0 9,1 3,-1 5,-2 9,-1v16c-4,-1 -6,0 -9,1 -3,-1 -5,-2 -9,-1z M5,6v12c2,0" +
            " 4,0 6,1V7c-2,-1 -4,-1 -6,-1z M13,7v12c2,-1 4,-1 6,-1V6c-2,0 -4,0 -6,1z",
    ),
    Destination.DOCUMENTS to icon(
        "Documents",
        "M5,2h9l5,5v15H5z M14,4v5h5z M8,12v2h8v-2z M8,16v2h6v-2z",
    ),
    Destination.FAMILY to icon(
        "Family",
        "M8,3a3,3 0,1 0,0,6 3,3 0,0 0,0,-6z M17,5a3,3 0,1 0,0,6 3,3 0,0 0,0,-6z M1,20v-4c0,-6" +
            " 14,-6 14,0v4z M16,13c4,0 7,1 7,4v3h-6v-4z",
    ),
    Destination.ADMIN to icon(
        "Admin",
        "M12,2L3,6v6c0,5 5,9 9,11 4,-2 9,-6 9,-11V6z M12,5l6,3v4c0,3 -3,6 -6,8 -3,-2 -6,-5" +
            " -6,-8V8z",
    ),
    Destination.SETTINGS to icon(
        "Settings",
        "M10,2h4l1,4 4,-1 2,4 -3,3 3,3 -2,4 -4,-1 -1,4h-4l-1,-4 -4,1 -2,-4 3,-3 -3,-3 2,-4" +
            " 4,1z M12,8a4,4 0,1 0,0,8 4,4 0,0 0,0,-8z",
    ),
)

/** Builds a 24dp vector icon from SVG path data, filled white. */
internal fun icon(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = addPathNodes(pathData),
        fill = SolidColor(Color.White),
    ).build()

/** Destinations without a suite symbol fall back to the home, photos or files icon. */
fun suiteIcon(to: Destination): ImageVector = suiteSymbols[to] ?: when (to) {
    // This branch is reached only because HOME has no key in suiteSymbols. The map is checked
    // first, so adding HOME there would override this branch. For example, suiteIcon(MUSIC)
    // returns its map entry, while suiteIcon(HOME) misses the map and lands here.
    Destination.HOME -> FcIcons.home
    // PHOTOS also misses the map, and any other missing destination falls through to files.
    Destination.PHOTOS -> FcIcons.photos
    else -> FcIcons.files
}
