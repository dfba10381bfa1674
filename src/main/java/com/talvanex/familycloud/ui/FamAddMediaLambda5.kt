/*
 * Shows the FcIcons.search icon, with fc's search string as its accessibility description.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object FamAddMediaLambda5 {
	@Composable
	fun Content() {
		Icon(imageVector = FcIcons.search, contentDescription = fc("search"))
	}
}
