/*
 * Draws the top of a release search: a back button that runs close, a heading with the title's
 * title field, then help text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
private fun SearchHeader(title: JsonElement, close: () -> Unit) {
    TextButton(onClick = close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    PageHeading(fc("release_search"), str(title, "title"))
    Text(fc("release_help"))
}
