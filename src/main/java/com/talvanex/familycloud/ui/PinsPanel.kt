/*
 * Lets the user choose and order pinned navigation entries: at most four, or five in workspace
 * navigation. The checkbox list offers candidates filtered by admin rights and layout, and the
 * numbered list below moves a pin by swapping it with its neighbour. Every edit goes upward
 * through change as a style copy built from the visible pins only.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.core.Me

@Composable
internal fun PinsPanel(
    style: FamStyle,
    me: Me,
    change: (FamStyle) -> Unit,
) {
    Text(fc("nav_pins"), style = FcType.title)
    Text(fc(if (style.navigation == "workspace") "workspace_limit" else "nav_limit"), style = FcType.body, color = P.textSecondary)
    // Admin is only offered to admins; home is not pinnable in workspace navigation
    val shown = listOf("home", "files", "photos", "videos", "family", "music", "books", "documents", "add_media", "admin")
        .filter { !(it == "admin" && !me.isAdmin) && !(style.navigation == "workspace" && it == "home") }
    // Stored pins that are hidden here, such as admin for a non-admin or home in workspace,
    // neither count towards the limit nor survive any edit.
    val visiblePinned = style.pinned.filter { it in shown }
    shown.forEach { id ->
        val checked = style.pinned.contains(id)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Ticking appends the id to the end of the order. The box is enabled only while it is
            // ticked or fewer than the limit are pinned, so with four of four pinned in bottom
            // navigation only ticked boxes respond.
            Checkbox(
                checked,
                { enabled ->
                    change(
                        style.copy(
                            pinned = if (enabled) {
                                (visiblePinned + id).take(if (style.navigation == "workspace") 5 else 4)
                            } else {
                                visiblePinned - id
                            }
                        )
                    )
                },
                Modifier.testTag("pin:$id"),
                enabled = checked || visiblePinned.size < if (style.navigation == "workspace") 5 else 4,
            )
            Text(fc(id), style = FcType.body, modifier = Modifier.weight(1f))
        }
    }
    visiblePinned.forEachIndexed { index, id ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}. ${fc(id)}", modifier = Modifier.weight(1f))
            TextButton(
                {
                    val list = visiblePinned.toMutableList()
                    // Swaps with the previous entry; the button is disabled at index 0, which
                    // keeps index - 1 in range.
                    val value = list[index - 1]
                    list[index - 1] = list[index]
                    list[index] = value
                    change(style.copy(pinned = list))
                },
                Modifier.testTag("pin-up:$id"),
                enabled = index > 0,
            ) { Text("↑") }
            TextButton(
                {
                    val list = visiblePinned.toMutableList()
                    // Mirrors the up move; the button is disabled on the last entry, which keeps
                    // index + 1 in range.
                    val value = list[index + 1]
                    list[index + 1] = list[index]
                    list[index] = value
                    change(style.copy(pinned = list))
                },
                Modifier.testTag("pin-down:$id"),
                enabled = index < visiblePinned.lastIndex,
            ) { Text("↓") }
        }
    }
}
