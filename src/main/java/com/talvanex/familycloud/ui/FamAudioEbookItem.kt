/*
 * Shows one save-ebook button in a lazy list; a click asks the view model to download using the
 * detail's id, the given name and the ebook's type.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.serialization.json.JsonElement

@Composable
context(vm: AppViewModel)
fun LazyItemScope.FamAudioEbookItem(detail: Remote, name: String, ebook: JsonElement) { Button(onClick = { vm.downloadEbook(detail.value.str("id"), name, ebook.str("type")) }, modifier = Modifier.testTag("books:save-ebook")) { Text(fc("books_save_ebook")) } }
