/*
 * Gates features by a list of granted feature keys passed through the composition, where a null
 * list means no limits. Destination.allowed maps each destination to the key it needs, with some
 * open to admins alone or to admins as well. Plain-function forms wrap both checks.
 * FeatureAccessChoices shows one switch row per key and reports changes through toggle.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

val LocalFeatureAccess = compositionLocalOf<List<String>?> { null }

/**
 * A null list grants every feature, while a list grants only the keys it holds, so an empty list
 * grants none; for example, listOf("photos").grants("music") is false.
 */
fun List<String>?.grants(feature: String): Boolean = this == null || feature in this
// The call form of the home files; its own JVM name, since the extension above compiles to the same signature.
@JvmName("grantsTo")
fun grants(access: List<String>?, feature: String): Boolean = access.grants(feature)

/**
 * ADMIN needs the admin flag alone, and any destination not named falls to else and is always
 * allowed; for example, a non-admin with ["photos"] may open STORAGE through the photos key.
 */
fun Destination.allowed(admin: Boolean, access: List<String>?): Boolean = when (this) {
    Destination.ADMIN -> admin
    Destination.FAMILY -> access.grants("family")
    Destination.FILES, Destination.DOCUMENTS -> access.grants("files")
    Destination.PHOTOS -> access.grants("photos")
    Destination.VIDEOS, Destination.MOVIES, Destination.TV -> access.grants("videos")
    Destination.MUSIC -> access.grants("music")
    Destination.BOOKS -> access.grants("audiobooks")
    Destination.ADD_MEDIA, Destination.REQUESTS -> admin || access.grants("requests")
    Destination.STORAGE -> admin || access.grants("files") || access.grants("photos")
    else -> true
}

@JvmName("allowedFor") fun allowed(destination: Destination, admin: Boolean, access: List<String>?): Boolean = destination.allowed(admin, access)

@Composable
fun FeatureAccessChoices(
    selected: List<String>,
    enabled: Boolean,
    toggle: (String, Boolean) -> Unit,
) {
    Text(fc("people_features"), style = FcType.item)
    listOf(
        "files" to "people_files_documents",
        "family" to "people_family_share",
        "photos" to "photos",
        "videos" to "people_shared_videos",
        "music" to "music",
        "audiobooks" to "books",
        "requests" to "people_media_requests",
    ).forEach { (feature, label) ->
        val checked = feature in selected
        // The whole row, at least 48 dp tall, takes the toggle. The Switch gets a null
        // onCheckedChange, so it only shows state. Because checked is read from selected, the
        // caller's toggle must update that list for the switch to change.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("feature:$feature")
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = { toggle(feature, it) },
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(fc(label), Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        }
    }
}
