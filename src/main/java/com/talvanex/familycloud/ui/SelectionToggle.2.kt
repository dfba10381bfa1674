/*
 * Adapts a checkbox change on a file row into a select call, mapping the checked value to the
 * operation "add" or "remove" and sending a list holding only this file's id together with the
 * screen's shared state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class SelectionToggle(
  private val file: JsonElement,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val notice: MutableState<String?>,
  private val duplicateFiles: Boolean,
  private val context: Context,
  private val vm: AppViewModel,
  private val jobId: MutableState<String>,
  private val comparePhoneBackups: Boolean,
  private val filters: MutableState<StorageFilters>,
  private val mode: MutableState<String>,
  private val selection: MutableState<JsonElement?>,
  private val offset: MutableIntState,
  private val all: MutableState<List<JsonElement>>,
  private val revision: MutableIntState,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    // checked = true sends "add" and false sends "remove"; each call names a single file, so
    // toggling several rows means one select call per row.
    select(
      scope,
      busy,
      error,
      notice,
      duplicateFiles,
      context,
      vm,
      jobId,
      comparePhoneBackups,
      filters,
      mode,
      selection,
      offset,
      all,
      revision,
      if (checked) "add" else "remove",
      listOf(str(file, "id")),
    )
  }
}
