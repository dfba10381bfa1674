/*
 * Row content showing a left arrow, a space, then fc's string for back.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamAddMediaLambda1971387617 {
	@Composable
	fun RowScope.Content() {
		Text(text = "← ${fc("back")}")
	}
}
