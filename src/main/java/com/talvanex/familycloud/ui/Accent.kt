package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color

/**
 * An accent theme.
 *
 * [fill] colours accent-filled surfaces; [on] is text/icons placed *on* those
 * surfaces.
 */
data class Accent private constructor(val name: String, val fill: Color, val on: Color)
