/*
 * Renders the home screen's quick-add card from the signed-in user, a backup readiness flag and a
 * destination flag check. A list of up to four choices is built in a fixed order, then laid out as
 * equal-width tiles above a "more" pill. Tapping a tile passes that choice's key to act, and the
 * pill calls more. Nothing is remembered between recompositions, so the tiles follow the inputs on
 * every pass.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.core.Me

/**
 * Each tint is used by exactly one choice in the list below.
 */
private val AddBlue = Color(0xFF9CCBF5)
private val AddGreen = Color(0xFFA6DBA6)
private val AddOrange = Color(0xFFF2BC8A)
private val AddPurple = Color(0xFFDCB4E8)

@Composable
fun HomeAdd(
    me: Me,
    backupReady: Boolean,
    flagged: (Destination) -> Boolean,
    act: (String) -> Unit,
    more: () -> Unit,
) {
    // List order is tile order, left to right. The list holds at most four entries: one each for
    // backup and upload, and two for media.
    val items = buildList {
        if (backupReady) add(AddChoice("backup", FcIcons.cloud, AddBlue, "home_add_backup"))
        // Upload appears only when grants accepts the user's access for "files".
        if (grants(me.access, "files"))
            add(AddChoice("upload", FcIcons.share, AddGreen, "home_add_upload"))
        // Both media tiles depend on the same flag, so they always appear or disappear together.
        if (flagged(Destination.ADD_MEDIA)) {
            add(AddChoice("video", suiteIcon(Destination.VIDEOS), AddOrange, "home_add_video"))
            // act receives "music" here, while the label text comes from "home_add_audio".
            add(AddChoice("music", suiteIcon(Destination.MUSIC), AddPurple, "home_add_audio"))
        }
    }

    // Glass card: a title, one tile per available choice and a "more" pill.
    Frost(modifier = Modifier.fillMaxWidth().testTag("home:add")) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = fc("home_add"),
                color = P.text,
                style = FcType.item.copy(fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = fc("home_add_sub"),
                color = P.textSecondary,
                style = FcType.body,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (item in items) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(role = Role.Button) { act(item.key) }
                        .padding(horizontal = 2.dp, vertical = 10.dp)
                        .testTag("home:add:${item.key}"),
                ) {
                    AddIcon(item.icon, item.tint)
                    Text(
                        text = fc(item.label),
                        color = P.text,
                        style = FcType.meta.copy(fontSize = 13.sp),
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }
            // Empty cells keep every choice a quarter of the row wide.
            repeat(4 - items.size) {
                Spacer(Modifier.weight(1f))
            }
        }
        GlassPill(
            fc("home_add_more"),
            Modifier.testTag("home:add:more"),
            false,
            onClick = more,
        )
    }
}
