/*
 * Lazy list item content: one Text with fc's add_no_results string in FcType.body style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FamAddMediaLambda2 {
	@Composable
	fun LazyItemScope.Content() {
		Text(text = fc("add_no_results"), style = FcType.body)
	}
}
