/*
 * Shows the category grid; tapping "downloads" opens "device-downloads", while any other category
 * c opens "category:c".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FilesLocationsCategories(private val open: (String) -> Unit) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    FilesCategoryGrid { c ->
      open(if (c == "downloads") "device-downloads" else "category:$c")
    }
  }
}
