/*
 * Builds the "+" bottom sheet as a column of tappable rows grouped under headings. Each row
 * appears only when the user's access or the caller's flags allow it. AddSheet picks the rows from
 * canBackUp, grants on me.access, the open callback for Destination.ADD_MEDIA and me.isAdmin.
 * AddSheetOption draws each row and sends its fixed key back through act when tapped, and
 * AddSheetHeading draws the section labels. The sheet keeps no state of its own, so every choice
 * is recomputed on each composition from its parameters and the camera backup setting.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.data.CameraBackup

// Accent colours for the "+" sheet's row icons.
private val AddBlue = Color(0xFF9CCBF5)
private val AddGreen = Color(0xFFA6DBA6)
private val AddOrange = Color(0xFFF2BC8A)
private val AddPurple = Color(0xFFDCB4E8)

/**
 * The "+" sheet: phone sources (backup / upload), then the media finders
 * (video / music / books), then the "more" section (computer / invite).
 * Each row reports its key through [act].
 */
@Composable
internal fun AddSheet(me: Me, canBackUp: Boolean, open: (Destination) -> Boolean, act: (String) -> Unit) {
    // navigationBarsPadding keeps the last row above the system navigation bar, with 16dp more
    // below it.
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            fc("add_title"),
            Modifier.padding(horizontal = 20.dp),
            color = p.text,
            style = FcType.title.copy(fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        )
        // The heading uses the same two conditions as the rows beneath it, so it shows only when
        // at least one of them does. With canBackUp false and "files" granted, it heads just the
        // upload row.
        if (canBackUp || grants(me.access, "files")) AddSheetHeading("add_from_phone")
        // CameraBackup.enabled is read with the current composition's context, so the subtitle is
        // chosen when the sheet is composed. The off case uses the "home_backup_off_sub" key
        // rather than an "add_" one.
        if (canBackUp) AddSheetOption(
            act, "backup", FcIcons.cloud, AddBlue, fc("add_backup"),
            // The subtitle reflects whether camera backup is currently on.
            fc(if (CameraBackup.enabled(LocalContext.current)) "add_backup_on" else "home_backup_off_sub")
        )
        if (grants(me.access, "files")) AddSheetOption(
            act, "upload", FcIcons.share, AddGreen, fc("add_upload"), fc("add_upload_sub")
        )
        // One check of open gates the heading and all three finder rows together, so this section
        // is shown whole or not at all.
        if (open(Destination.ADD_MEDIA)) {
            AddSheetHeading("add_find")
            AddSheetOption(
                act, "video", suiteIcon(Destination.VIDEOS), AddOrange,
                fc("add_video"), fc("add_video_sub")
            )
            AddSheetOption(
                act, "music", suiteIcon(Destination.MUSIC), AddPurple,
                fc("add_music"), fc("add_music_sub")
            )
            AddSheetOption(
                act, "books", suiteIcon(Destination.BOOKS), AddPurple,
                fc("add_books"), fc("add_books_sub")
            )
        }
        AddSheetHeading("add_more")
        if (grants(me.access, "files")) AddSheetOption(
            act, "computer", FcIcons.files, AddBlue,
            fc("add_computer"), fc("add_computer_sub")
        )
        // Only admins can invite family members.
        if (me.isAdmin) AddSheetOption(
            act, "invite", suiteIcon(Destination.FAMILY), AddPurple,
            fc("add_invite"), fc("add_invite_sub")
        )
    }
}

/**
 * The key t is both the value act receives and the suffix of the test tag, so tapping the backup
 * row calls act("backup") and that row is tagged "add:backup". Padding comes after clickable in
 * the modifier chain, so the padded margin is inside the tap area, and the 64dp minimum height
 * holds even for short text.
 */
@Composable
private fun AddSheetOption(act: (String) -> Unit, t: String, icon: ImageVector, tint: Color, label: String, sub: String) {
    // One clickable for the whole row: the full strip is the tap target.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .clickable(role = Role.Button) { act(t) }
            .padding(horizontal = 20.dp, vertical = 10.dp).testTag("add:$t"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        AddIcon(icon, tint, 44)
        // weight(1f) gives the label column all the width left after the icon and the chevron,
        // which pushes the "›" to the row's right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = p.text, style = FcType.item)
            Text(sub, color = p.textSecondary, style = FcType.meta)
        }
        Text("›", color = p.textSecondary)
    }
}

/** A section heading in the "+" sheet; a label only, not a selectable row. */
@Composable
private fun AddSheetHeading(key: String) {
    // Headings are centred and bold in the secondary colour, while rows are left aligned. The 18dp
    // top padding separates each section from the row above it.
    Text(
        fc(key), Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 4.dp),
        color = p.textSecondary,
        textAlign = TextAlign.Center,
        fontSize = 16.sp, fontWeight = FontWeight.Bold
    )
}
