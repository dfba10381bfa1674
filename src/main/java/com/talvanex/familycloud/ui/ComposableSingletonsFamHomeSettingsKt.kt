/*
 * Holds one shared instance of each composable lambda for the home settings screen, so callers
 * pass the same object on every recomposition rather than a new lambda. All of them are created
 * together on first access to the object and are never reassigned.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable lambda singletons for the home settings screen.
 */
object ComposableSingletonsFamHomeSettingsKt {
  /**
   * A RowScope receiver fits Row-based slots such as button content. The classes the fields once
   * instantiated are lost; each body is the home editor's own (FamHomeSettings, HomeLayoutSettingsItem).
   */
  internal val lambda691332516: @Composable RowScope.() -> Unit = { Text(fc("app_preview")) }

  /**
   * Lambdas with a LazyItemScope receiver run as lazy list items.
   */
  internal val lambdaNeg30826856: @Composable LazyItemScope.() -> Unit = { Text(fc("settings_hl_heading"), color = p.textSecondary, style = FcType.title.copy(fontWeight = FontWeight.Medium)) }

  internal val lambda1016978117: @Composable RowScope.() -> Unit = { Text(fc("app_simple")) }

  internal val lambdaNeg94377590: @Composable RowScope.() -> Unit = { Text("↑") }

  internal val lambda625944865: @Composable () -> Unit = { Icon(Icons.Default.ArrowUpward, contentDescription = fc("move_up")) }

  internal val lambda236981272: @Composable () -> Unit = { Icon(Icons.Default.ArrowDownward, contentDescription = fc("move_down")) }

  internal val lambdaNeg1040322096: @Composable LazyItemScope.() -> Unit =
      { Text(fc("settings_hl_order"), color = p.textSecondary, style = FcType.meta) }

  internal val lambdaNeg187079878: @Composable RowScope.() -> Unit =
      { Text("↓") }

  internal val lambdaNeg47273501: @Composable RowScope.() -> Unit =
      { Text(fc("settings_hl_resetLayout")) }

  internal val lambdaNeg156885693: @Composable RowScope.() -> Unit =
      { Text(fc("settings_hl_resetAdd")) }
}
