/*
 * Row content with one Text holding the string fc returns for my_requests.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamAddMediaLambda765576457 {
	@Composable
	fun RowScope.Content() {
		Text(text = fc("my_requests"))
	}
}
