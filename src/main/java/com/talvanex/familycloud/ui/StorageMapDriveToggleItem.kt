/*
 * Draws a two-segment tab row that switches the storage map between its kind and drive views. Each
 * segment compares the shared byDrive state to its own value to choose its highlight and text
 * color, and a tap writes all three caller-owned states at once.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Toggle between the by-kind and by-drive views. Switching clears the path and the selection. */
internal class StorageMapDriveToggleItem(
  private val byDrive: MutableState<Boolean>,
  private val path: MutableState<List<String>>,
  private val selected: MutableState<String?>,
) : FamItem() {
  @Composable
  override fun LazyItemScope.Content() {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(24.dp))
        .background(Color.Black.copy(alpha = 0.22f))
        .padding(4.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // Each pair holds the byDrive value a segment stands for and a key that goes both to fc and
      // into the test tag, so the drive segment is tagged "map:view:map_by_drive".
      listOf(false to "map_by_kind", true to "map_by_drive").forEach { (value, label) ->
        val on = byDrive.value == value
        // Remembered per state holder and value so the lambda is reused across recompositions;
        // tapping the segment that is already active still clears the path and the selection.
        val select = remember(byDrive, value, path, selected) {
          { byDrive.value = value; path.value = emptyList(); selected.value = null }
        }
        // weight(1f) splits the row evenly between the two segments, and only the active one gets
        // the lighter fill and border.
        Box(
          modifier = Modifier
            .weight(1f)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(20.dp))
            .then(
              if (on) Modifier
                .background(Color.White.copy(alpha = 0.14f))
                .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(20.dp))
              else Modifier
            )
            .clickable(role = Role.Tab, onClick = select)
            .testTag("map:view:$label"),
          contentAlignment = Alignment.Center,
        ) {
          EtchedText(fc(label), style = FcType.item, color = if (on) p.text else p.textSecondary)
        }
      }
    }
  }
}
