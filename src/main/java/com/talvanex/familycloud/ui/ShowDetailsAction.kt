/*
 * Callback that stores this file's JSON text in detailsJson, replacing whatever was held there.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class ShowDetailsAction(
  private val file: JsonElement,
  private val detailsJson: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    detailsJson.value = file.toString()
  }
}
