/*
 * Builds the settings navigation screens as grouped lists of tappable category rows.
 * SettingsCategoryList puts together the groups, and each SettingsGroup draws a muted heading
 * above SettingsRows. SettingsRows renders one rounded raised surface with a row per category.
 * AppearanceCategoryList reuses SettingsRows directly, without headings. A tap hands the row's key
 * to the caller's open callback, and the caller's current page key decides which row is
 * highlighted.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me

/**
 * The page argument is the key of the page on screen, used only for highlighting. Which groups and
 * rows appear depends on me, so the list can change length per user.
 */
@Composable fun SettingsCategoryList(me: Me, page: String, open: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
        SettingsGroup("settings_personalize", listOf(
            SettingsCategory("appearance", "settings_appearance_summary", suiteIcon(Destination.SETTINGS)),
            SettingsCategory("layout", "settings_layout_summary", FcIcons.grid),
            SettingsCategory("files_photos", "settings_files_photos_summary", FcIcons.photos),
            SettingsCategory("behavior", "settings_behavior_summary", FcIcons.home)
        ), page, open)
        // Row order is fixed: account, then the optional privacy row, then storage, then devices.
        SettingsGroup("settings_your_space", buildList {
            add(SettingsCategory("account", "settings_account_summary", FcIcons.you))
            // Privacy settings only apply to users who can reach Photos
            if (allowed(Destination.PHOTOS, me.isAdmin, me.access)) {
                add(SettingsCategory("privacy", "settings_privacy_summary", FcIcons.lock))
            }
            add(SettingsCategory("storage", "settings_storage_summary", suiteIcon(Destination.STORAGE)))
            add(SettingsCategory("devices", "settings_devices_summary", FcIcons.cloud))
        }, page, open)
        // The server group holds only the admin category and is left out entirely for non-admin
        // users.
        if (me.isAdmin) {
            SettingsGroup("settings_server", listOf(SettingsCategory("admin", "settings_admin_summary", suiteIcon(Destination.ADMIN))), page, open)
        }
        SettingsGroup("settings_app", listOf(SettingsCategory("about", "settings_about_summary", FcIcons.info)), page, open)
    }
}

/**
 * Passes an empty page, so no row is ever highlighted here. For any key such as
 * "appearance_colors", "" neither equals it nor starts with "appearance_colors_".
 */
@Composable fun AppearanceCategoryList(open: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsRows(listOf(
            SettingsCategory("appearance_colors", "settings_colors_summary", suiteIcon(Destination.SETTINGS)),
            SettingsCategory("appearance_surfaces", "settings_surfaces_summary", FcIcons.grid),
            SettingsCategory("appearance_text_shape", "settings_text_shape_summary", FcIcons.sort)
        ), "", open)
    }
}

/**
 * One heading followed by its rows. The heading is looked up from titleKey, while the rows use
 * their own keys.
 */
@Composable private fun SettingsGroup(titleKey: String, list: List<SettingsCategory>, page: String, open: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(fc(titleKey), style = FcType.meta, color = P.muted, modifier = Modifier.padding(horizontal = 12.dp))
        SettingsRows(list, page, open)
    }
}

@Composable private fun SettingsRows(list: List<SettingsCategory>, page: String, open: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().raisedSurface(RoundedCornerShape(22.dp), level = 2), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The summary key is always shown as given. Only the title key is remapped below, and
        // unmapped keys serve as their own title key.
        list.forEachIndexed { index, item ->
            // Some keys use a different string resource for their title
            val titleKey = when (item.key) {
                "appearance_text_shape" -> "text_shape"
                "privacy" -> "settings_privacy"
                "appearance_surfaces" -> "settings_glass_title"
                "appearance_colors" -> "colors"
                else -> item.key
            }
            // A row is active on an exact match or on any subpage. For example, page
            // "appearance_colors" highlights the "appearance" row because it starts with
            // "appearance_", while page "accountx" does not highlight "account".
            val active = page == item.key || page.startsWith(item.key + "_")
            // The click reports item.key, not the remapped titleKey. The "settings:<key>" test tag
            // lets tests find a row by that same key.
            Row(Modifier.fillMaxWidth().background(if (active) P.panel2 else Color.Transparent).clickable(role = Role.Button) { open(item.key) }.testTag("settings:${item.key}").padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                IconTile(tint = P.accentOn, size = 40, radius = 13) { Icon(item.icon, null, tint = P.accentOn, modifier = Modifier.size(23.dp)) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(fc(titleKey), style = FcType.item); Text(fc(item.summary), style = FcType.meta, color = P.textSecondary) }
                Icon(FcIcons.forward, null, tint = P.muted, modifier = Modifier.size(18.dp))
            }
            // Dividers go only between rows, so a list of n rows gets n minus one dividers, and a
            // single-row group gets none.
            if (index < list.lastIndex) HorizontalDivider(color = P.hairlineStrong, modifier = Modifier.padding(start = 52.dp))
        }
    }
}
