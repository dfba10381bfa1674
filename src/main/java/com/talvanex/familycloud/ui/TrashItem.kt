/*
 * Renders the trash row of a lazy list, tagged "storage:open-trash"; a click sets the shared
 * screen state to "trash".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TrashItem(
  private val screen: MutableState<String>,
) {
  @Composable
  fun LazyItemScope.Content() {
    val trashTitle = fc("trash_title")
    StorageToolRow(trashTitle, "", FcIcons.trash, "storage:open-trash") { screen.value = "trash" }
  }
}
