/*
 * Same as FamAddMediaLambda1971387617: a left arrow, a space, then fc's back string.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamAddMediaLambda94118722 {
	@Composable
	fun RowScope.Content() {
		Text(text = "← ${fc("back")}")
	}
}
