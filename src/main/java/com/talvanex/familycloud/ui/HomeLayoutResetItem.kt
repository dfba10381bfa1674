/*
 * Draws a standalone reset button for the home layout. It resets the same home fields as
 * HomeLayoutPanel's button and shares its label through resetButtonLabel.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class HomeLayoutResetItem(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A new default FamStyle is built on each click. Only the listed home fields take its
        // values. homeTileOrder is emptied, and every other field of style stays as it is.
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
                          }) { resetButtonLabel() }
        return
    }
}

/** The reset button's label, shared with HomeLayoutPanel. */
@Composable internal fun resetButtonLabel() = Text(fc("settings_hl_resetLayout"))
