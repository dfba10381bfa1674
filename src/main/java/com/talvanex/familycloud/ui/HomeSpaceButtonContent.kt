/*
 * Draws one storage category label in a row: a small dot in the category's color, then the
 * localized name and a byte size from vm.formatSize. The size is read from categories under key;
 * null categories yields 0. colors must contain key, since getValue throws otherwise.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement

internal class HomeSpaceButtonContent(
    private val colors: Map<String, Color>,
    private val key: String,
    private val vm: AppViewModel,
    private val categories: JsonElement?,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "● ",
            color = colors.getValue(key),
            fontSize = 10.sp
        )
        Text(
            text = fc("home_$key") + " " + vm.formatSize(
                (categories?.let {
                    num(
                        it,
                        key
                    )
                } ?: 0.0).toLong()
            ),
            color = p.textSecondary,
            style = FcType.meta
        )
    }
}
