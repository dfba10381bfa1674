/*
 * Row content with one Text showing the string fc returns for add_progress.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamAddMediaLambda1 {
	@Composable
	fun RowScope.Content() {
		Text(text = fc("add_progress"))
	}
}
