/*
 * Turns a file row into a no-argument callback that hands the screen's shared state to select with
 * the operation "duplicate-set" and a list holding only this file's id; the operation name is the
 * only difference from KeepCopyAction.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Most parameters are state holders, so select reads their current values when the action is
 * invoked; duplicateFiles and comparePhoneBackups are plain Booleans that keep the values they had
 * when the action was built.
 */
internal class DuplicateSetAction(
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
) : () -> Unit {
  override fun invoke() {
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
      "duplicate-set",
      listOf(str(file, "id")),
    )
  }
}
