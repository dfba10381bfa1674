/*
 * Keeps the Jellyfin screen's icons and button labels as single shared composable values, each
 * drawing a fixed image or the fc text for a key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda singletons for the Jellyfin screen.
 */
object ComposableSingletonsFamJellyfinKt {
  /**
   * The second Icon argument is the content description, so fc supplies the accessibility text.
   */
  internal val homeIcon: @Composable () -> Unit = {
    Icon(FcIcons.home, fc("home"))
  }

  internal val reloadIcon: @Composable () -> Unit = {
    Icon(FcIcons.reload, fc("videos_reload"))
  }

  internal val allAppsIcon: @Composable () -> Unit = {
    Icon(FcIcons.grid, fc("all_apps"))
  }

  /**
   * Unlike the other icons, this image comes from suiteIcon for the SETTINGS destination.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(suiteIcon(Destination.SETTINGS), fc("settings"))
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(fc("retry"))
  }

  internal val homeText: @Composable RowScope.() -> Unit = {
    Text(fc("home"))
  }
}
