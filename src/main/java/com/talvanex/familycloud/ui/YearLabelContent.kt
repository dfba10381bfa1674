/*
 * Renders one Text in a row slot, built by fc from yearDelegate's value.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class YearLabelContent(
    private val context: Context,
    private val yearDelegate: MutableState<String>,
) {
    /**
     * Reading yearDelegate.value inside composition makes this text recompose each time the state
     * changes.
     */
    @Composable
    operator fun invoke(button: RowScope) {
        // The current year fills the text's {year}, e.g. "View 2024".
        Text(text = context.fc("photos_view_year", "year" to yearDelegate.value))
    }
}
