package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color

/** Replaces each {name} in the string with the paired value's text. */
private fun String.fill(vararg pairs: Pair<String, Any>): String {
    var s = this
    // Pairs apply in order, so a value that contains a later {key} is replaced too. Placeholders
    // with no matching pair stay as written.
    for ((k, v) in pairs) s = s.replace("{$k}", v.toString())
    return s
}

val HOME_SECTIONS = listOf("admin", "add", "recent", "new", "backup", "tips", "apps", "storage")
val HOME_TILE_KEYS = listOf("files","photos","videos","admin","family","music","books","documents","add_media","my_requests","storage")
val HOME_STATS = listOf("disk","breakdown","media_requests","storage_requests","health","alerts","people","resources","updates")
val HOME_TIPS = listOf("search","album","hidden","books","computer")

// Add-media card palette.
private val AddBlue = Color(0xFF9CCBF5)
private val AddGreen = Color(0xFFA6DBA6)
private val AddOrange = Color(0xFFF2BC8A)
private val AddPurple = Color(0xFFDCB4E8)
