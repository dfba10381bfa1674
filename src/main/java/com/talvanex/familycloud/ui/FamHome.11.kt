/*
 * Shows home-screen tips one at a time. HOME_TIPS is filtered by the seen set in style and by
 * access checks, and the first tip left becomes the card. Both buttons pass that tip's id back
 * through callbacks. The composable keeps no state of its own, so which tip shows depends only on
 * the arguments.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.core.Me

/**
 * The dismissible welcome tips. Shows the first tip the person has not seen yet,
 * with a count of where it stands in the whole set, and buttons to open it or
 * mark it as seen. Nothing is shown once no tip is left.
 */
@Composable
internal fun HomeTips(
    me: Me,
    style: FamStyle,
    preview: Boolean,
    destinationAllowed: (Destination) -> Boolean,
    onOpen: (String) -> Unit,
    onSeen: (String) -> Unit,
) {
    // A tip is offered only while unseen and while the feature it points to is available.
    val unseen = HOME_TIPS.filter { tip ->
        tip !in style.homeTipsSeen && when (tip) {
            "hidden" -> me.access.grants("photos")
            "search" -> me.access.grants("photos")
            "album" -> me.access.grants("photos") && me.access.grants("family")
            "books" -> destinationAllowed(Destination.BOOKS)
            else -> me.access.grants("files")
        }
    }
    // The first survivor in HOME_TIPS order wins, so the list order sets the order in which tips
    // appear.
    val current = unseen.firstOrNull() ?: return
    // Tips filtered out for lack of access count as already passed too. For example, with 5 tips
    // and 3 left, step is 5 - 3 + 1 = 3, shown as 3 of 5.
    val step = HOME_TIPS.size - unseen.size + 1
    Column(
        modifier = Modifier.testTag("home:tips"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Kicker(fc("home_tips"), modifier = Modifier.weight(1f))
            // The placeholders i and n are filled with the step and the total number of tips.
            Text(
                fc("home_tip_count").fill("i" to step, "n" to HOME_TIPS.size),
                style = FcType.meta,
                color = p.textSecondary,
            )
        }
        // The tag carries the tip id, so tests can tell which tip is on screen.
        Frost(
            Modifier.fillMaxWidth().testTag("home:tip:$current"),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Title, body and button label are looked up by keys built from the tip id:
                // home_tip_<id>, then _body and _action.
                Text(fc("home_tip_$current"), style = FcType.item.copy(fontSize = 17.sp), color = p.text)
                Text(fc("home_tip_${current}_body"), style = FcType.body, color = p.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The click lambda is remembered per callback and tip id, so it stays the same
                // object until either changes. In preview both buttons are disabled.
                GlassPill(
                    label = fc("home_tip_${current}_action"),
                    modifier = Modifier.testTag("home:tip:open"),
                    enabled = !preview,
                    onClick = remember(onOpen, current) { { onOpen(current) } },
                )
                GlassPill(
                    label = fc("home_tip_got_it"),
                    modifier = Modifier.testTag("home:tip:seen"),
                    solid = false,
                    enabled = !preview,
                    onClick = remember(onSeen, current) { { onSeen(current) } },
                )
            }
        }
    }
}
