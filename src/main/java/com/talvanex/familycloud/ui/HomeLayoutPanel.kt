/*
 * Draws the home layout header panel: a bold title, a hint in the muted surface colour, and a
 * reset button. A reset builds a fresh default FamStyle and copies its home layout fields into
 * style. All other style fields keep their current values, and the result goes out through change.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class HomeLayoutPanel(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel { 
                              Text(
                                  fc("home_layout"),
                                  fontWeight = FontWeight.ExtraBold,
                              )
                              Text(
                                  fc("home_layout_hint"),
                                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                              )
                              // homeTileOrder is set to an empty list, not to the default's value.
                              // HomeLayoutResetItem resets the same field set, so a change to one
                              // reset should be matched in the other.
                              OutlinedButton(onClick = {
                                  val defaults = FamStyle()
                                  change(
                                      style.copy(
                                          homeTiles = defaults.homeTiles,
                                          homeSections = defaults.homeSections,
                                          homeHidden = defaults.homeHidden,
                                          homeTileLayout = defaults.homeTileLayout,
                                          homeTileOrder = emptyList(),
                                          homeStorageDetails = defaults.homeStorageDetails,
                                          homeAdminStorageExpanded = defaults.homeAdminStorageExpanded,
                                          homeAdminStats = defaults.homeAdminStats,
                                      ),
                                  )
                              }) { resetButtonLabel() } }
        return
    }
}
