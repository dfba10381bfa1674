/*
 * Builds the label for the new-playlist button.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "+ New playlist" label, slot content for a text button.
 */
internal object FamMediaNewPlaylistLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Puts "+ " in front of the fc text for new_playlist, so the sign stays fixed while the words
    // come from fc.
    Text(text = "+ ${fc("new_playlist")}")
  }
}
