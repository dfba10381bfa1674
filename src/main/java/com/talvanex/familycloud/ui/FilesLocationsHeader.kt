/*
 * Shows the heading for choosing a destination, with 6dp of bottom padding.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvanex.familycloud.R

class FilesLocationsHeader(
    private val context: Context,
    private val clipboard: FileClipboard,
) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    // The string resource receives the number of names in the clipboard, so three copied entries
    // pass 3 as its format argument.
    Text(
        text = context.getString(R.string.fa_files_choose_destination, clipboard.names.size),
        modifier = Modifier.padding(bottom = 6.dp),
        style = FcType.item,
    )
  }
}
