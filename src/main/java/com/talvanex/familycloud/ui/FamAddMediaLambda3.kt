/*
 * Row content with one Text holding the string fc gives for downloads.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamAddMediaLambda3 {
	@Composable
	fun RowScope.Content() {
		Text(text = fc("downloads"))
	}
}
