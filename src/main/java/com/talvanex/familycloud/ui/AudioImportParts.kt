package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext

// What the import screen reads its text and icons through: the same fa_ strings fc looks up.

/** The strings of the current context; `LocalStrings.current.text("back")` is fc("back"). */
internal object LocalStrings {
    class Strings(private val context: Context) { fun text(key: String) = fc(context, key) }
    val current: Strings @Composable @ReadOnlyComposable get() = Strings(LocalContext.current)
}

/** fc under the name the import screen calls it by. */
internal fun pc(context: Context, key: String) = fc(context, key)

/** A play time in milliseconds as the player shows it: 90500 → "1:30". */
internal fun friendlyDuration(ms: Long) = duration(ms / 1000.0)

internal object FamCloudIcons {
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Audio: ImageVector get() = Icons.Rounded.Audiotrack
    /** A file's icon by its media type; anything but audio shows as a document. */
    fun MediaType(type: String): ImageVector = if (type == "audio") Audio else Icons.Rounded.Description
}
