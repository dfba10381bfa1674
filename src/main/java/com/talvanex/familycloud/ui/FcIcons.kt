/*
 * Holds the app's shared glyphs. Each property builds its ImageVector through icon() the first
 * time it is read, then keeps that one instance. icon() gives every glyph a 24dp size, a 24-unit
 * viewport and a white fill, so a caller that wants another colour must tint it. Some glyphs carry
 * a name that differs from their property, such as cloud named "Backup", and that string is the
 * name the built vector reports. suiteIcon falls back to home, photos and files from here.
 */
package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Lazily built vector icons shared across the app. */
object FcIcons {
    /**
     * The default by lazy mode is synchronized, so concurrent first reads still build a single
     * vector. Path parsing happens on first read rather than when FcIcons loads.
     */
    val trash: ImageVector by lazy {
        icon(
            "Trash",
            "M6,7h12v13H6z M8,9v9h2V9z M14,9v9h2V9z M4,4h5l1,-2h4l1,2h5v2H4z",
        )
    }

    val close: ImageVector by lazy {
        icon(
            "Close",
            "M5,3.6 12,10.6 19,3.6 20.4,5 13.4,12 20.4,19 19,20.4 12,13.4 5,20.4 3.6,19 10.6,12 3.6,5z",
        )
    }

    val download: ImageVector by lazy {
        icon(
            "Download",
            "M11,3h2v10l4,-4 1.4,1.4L12,16.8 5.6,10.4 7,9l4,4z M4,18h16v3H4z",
        )
    }

    val share: ImageVector by lazy {
        icon(
            "Share",
            "M11,16V5L7,9 5.6,7.6 12,1.2 18.4,7.6 17,9 13,5v11z M5,10h2v10h10V10h2v12H5z",
        )
    }

    val search: ImageVector by lazy {
        icon(
            "Search",
            "M9.5,3a6.5,6.5 0,1 0,4.1,11.5L20,21l1,-1 -6.5,-6.4A6.5,6.5 0,0 0,9.5,3z M9.5,5a4.5,4.5 0,1 1,0,9 4.5,4.5 0,0 1,0,-9z",
        )
    }

    val reload: ImageVector by lazy {
        icon(
            "Reload",
            "M17.65,6.35A7.95,7.95 0,0 0,12,4a8,8 0,1 0,7.75,10h-2.1A6,6 0,1 1,12,6c1.66,0 3.14,.69 4.22,1.78L13,11h7V4z",
        )
    }

    val back: ImageVector by lazy {
        icon(
            "Back",
            "M20,11H7l6,-6 -1.4,-1.4L3,12l8.6,8.4L13,19l-6,-6h13z",
        )
    }

    val forward: ImageVector by lazy {
        icon(
            "Forward",
            "M4,11h13l-6,-6 1.4,-1.4L21,12l-8.6,8.4L11,19l6,-6H4z",
        )
    }

    val copy: ImageVector by lazy {
        icon(
            "Copy",
            "M8,2h12v16H8z M10,4v12h8V4z M4,6h2v14h10v2H4z",
        )
    }

    /** Scissors glyph, labelled "Move". */
    val cut: ImageVector by lazy {
        icon(
            "Move",
            "M5,3a4,4 0,1 0,3,6.6L10.5,12 8,14.4A4,4 0,1 0,9,16l3,-2.6L20,21l1,-2 -7.5,-7L21,5l-1,-2 -8,7.6 -3,-2.6A4,4 0,0 0,5,3z M5,5a2,2 0,1 1,0,4 2,2 0,0 1,0,-4z M5,15a2,2 0,1 1,0,4 2,2 0,0 1,0,-4z",
        )
    }

    val paste: ImageVector by lazy {
        icon(
            "Paste",
            "M9,2h6l1,2h4v18H4V4h4z M9,6h6V4H9z M6,6v14h12V6h-1v2H7V6z",
        )
    }

    val more: ImageVector by lazy {
        icon(
            "More",
            "M10,3h4v4h-4z M10,10h4v4h-4z M10,17h4v4h-4z",
        )
    }

    val up: ImageVector by lazy {
        icon(
            "Up",
            "M11,21V7l-6,6 -1.4,-1.4L12,3l8.4,8.6L19,13l-6,-6v14z",
        )
    }

    val sort: ImageVector by lazy {
        icon(
            "Sort",
            "M3,5h18v2H3z M6,11h12v2H6z M9,17h6v2H9z",
        )
    }

    /**
     * The name is "Backup" while the property is cloud, so code that reads cloud gets a vector
     * whose name says Backup.
     */
    val cloud: ImageVector by lazy {
        icon(
            "Backup",
            "M6,18a5,5 0,0 1,-.5,-10A7,7 0,0 1,19,8a5,5 0,0 1,-1,10h-3v-2h3a3,3 0,0 0,0,-6h-1V9A5,5 0,0 0,7,9v1H6a3,3 0,0 0,0,6h3v2z M11,21v-8l-2,2 -1.4,-1.4L12,9l4.4,4.6L15,15l-2,-2v8z",
        )
    }

    /**
     * Like cloud, this glyph and the next two carry names ("About", "Privacy", "All apps") other
     * than their property names.
     */
    val info: ImageVector by lazy {
        icon(
            "About",
            "M12,2a10,10 0,1 0,0,20 10,10 0,0 0,0,-20z M12,4a8,8 0,1 1,0,16 8,8 0,0 1,0,-16z M11,10h2v7h-2z M11,6h2v2h-2z",
        )
    }

    val lock: ImageVector by lazy {
        icon(
            "Privacy",
            "M7,10V7a5,5 0,0 1,10,0v3h3v12H4V10z M9,10h6V7a3,3 0,0 0,-6,0z M6,12v8h12v-8z M11,14h2v4h-2z",
        )
    }

    val grid: ImageVector by lazy {
        icon(
            "All apps",
            "M3,3h5v5H3z M10,3h5v5h-5z M17,3h5v5h-5z M3,10h5v5H3z M10,10h5v5h-5z M17,10h5v5h-5z M3,17h5v5H3z M10,17h5v5h-5z M17,17h5v5h-5z",
        )
    }

    /**
     * suiteIcon returns this for Destination.HOME, which has no entry in suiteSymbols.
     */
    val home: ImageVector by lazy {
        icon(
            "Home",
            "M10,20v-6h4v6h5v-8h3L12,3 2,12h3v8z",
        )
    }

    /**
     * This is the fallback for every destination that is not in suiteSymbols and is neither HOME
     * nor PHOTOS.
     */
    val files: ImageVector by lazy {
        icon(
            "Files",
            "M10,4H4C2.9,4 2,4.9 2,6v12c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V8c0,-1.1 -0.9,-2 -2,-2h-8l-2,-2z",
        )
    }

    /**
     * suiteIcon returns this for Destination.PHOTOS.
     */
    val photos: ImageVector by lazy {
        icon(
            "Photos",
            "M21,19V5c0,-1.1 -0.9,-2 -2,-2H5C3.9,3 3,3.9 3,5v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z",
        )
    }

    val you: ImageVector by lazy {
        icon(
            "You",
            "M12,12c2.21,0 4,-1.79 4,-4s-1.79,-4 -4,-4 -4,1.79 -4,4 1.79,4 4,4zm0,2c-2.67,0 -8,1.34 -8,4v2h16v-2c0,-2.66 -5.33,-4 -8,-4z",
        )
    }
}
