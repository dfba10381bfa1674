/*
 * Collects the app's shared text styles, all set in PlexSans and ranked from the 32 sp display
 * size down to the 10.5 sp label, so each role fixes one size, weight and line height.
 */
package com.talvanex.familycloud.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object FcType {
    /**
     * Negative letter spacing tightens only the two large headings; at 32 sp, -0.022 em comes to
     * about -0.7 sp.
     */
    val display = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 32.sp,
        lineHeight = 37.sp,
        letterSpacing = (-0.022).em,
    )
    val title = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 21.sp,
        lineHeight = 26.sp,
        letterSpacing = (-0.014).em,
    )
    val item = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 22.sp)
    val body = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Light, fontSize = 15.sp, lineHeight = 24.sp)
    val meta = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Normal, fontSize = 12.5.sp, lineHeight = 17.sp)
    /** Small print under a figure, e.g. the storage legend on Home. */
    val caption = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Normal, fontSize = 11.sp, lineHeight = 15.sp)
    /**
     * The smallest style makes up for its size with semi-bold weight and positive tracking of
     * 0.045 em, about 0.47 sp at 10.5 sp.
     */
    val label = TextStyle(
        fontFamily = PlexSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 10.5.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.045.em,
    )
}
