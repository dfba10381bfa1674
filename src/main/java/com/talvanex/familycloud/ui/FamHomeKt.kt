/*
 * Holds the ordered key lists for the home screen and the colors of the add-media card, plus a
 * `{name}` template helper and the greeting composable. `HomeGreeting` picks a message key from
 * the device hour and inserts the user's name into the resulting string with `fill`.
 */
package com.talvanex.familycloud.ui

import java.util.Calendar
import com.talvanex.familycloud.core.Me
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color

/**
 * Replaces each {name} in the string with the paired value's text, e.g. "{pct} used".fill("pct" to
 * "25.0%") gives "25.0% used". Home and the storage map share this one.
 */
internal fun String.fill(vararg pairs: Pair<String, Any>): String {
    var s = this
    // Pairs are applied in order, so a value that contains a later pair's `{key}` gets replaced as
    // well; placeholders with no matching pair stay in the text.
    for ((k, v) in pairs) s = s.replace("{$k}", v.toString())
    return s
}

/**
 * List order is the order the keys are listed in, so reordering an entry changes which key comes
 * first.
 */
val HOME_SECTIONS = listOf("admin", "add", "recent", "new", "backup", "tips", "apps", "storage")
val HOME_TILE_KEYS = listOf("files","photos","videos","admin","family","music","books","documents","add_media","my_requests","storage")
val HOME_STATS = listOf("disk","breakdown","media_requests","storage_requests","health","alerts","people","resources","updates")
val HOME_TIPS = listOf("search","album","hidden","books","computer")

// Add-media card palette.
private val AddBlue = Color(0xFF9CCBF5)
private val AddGreen = Color(0xFFA6DBA6)
private val AddOrange = Color(0xFFF2BC8A)
private val AddPurple = Color(0xFFDCB4E8)

@Composable
fun HomeGreeting(me: Me) {
    // The hour is read only once, when this call first enters the composition, so the greeting
    // does not change while it stays on screen.
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    // Hours 4 to 11 give morning and 12 to 17 give afternoon; every other hour, including 0 to 3,
    // gives evening, so 2 AM greets with "evening".
    val key = when (hour) {
        in 4..11 -> "home_greet_morning"
        in 12..17 -> "home_greet_afternoon"
        else -> "home_greet_evening"
    }
    Text(
        fc(key).fill("name" to me.name),
        color = p.text,
        style = FcType.title.copy(fontSize = 26.sp, fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(horizontal = 4.dp).testTag("home:greeting")
    )
}
