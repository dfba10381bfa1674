/*
 * Renders one entry of a lazy people list. It takes the JSON person at the given index and reads
 * its id and name, using a localized placeholder when the name is blank. It passes these, with the
 * view model, scope, context, callback and three MutableState holders, to PersonRow, then calls
 * the result inside a medium-shaped surface coloured p.panel2. The state holders are passed by
 * reference, so writes through them show wherever the same objects are read.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Content of one entry in the people list: a panel-coloured surface holding the person's row.
 */
internal class PhotoPeopleItemContent(
  private val items: List<JsonElement>,
  private val vm: AppViewModel,
  private val faceSize: Dp,
  private val scope: CoroutineScope,
  private val changed: () -> Unit,
  private val context: Context,
  private val rowError: MutableState<Pair<String, String>?>,
  private val saving: MutableState<String?>,
  private val people: MutableState<List<JsonElement>>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws IndexOutOfBoundsException, so the caller must pass indices of
    // this same list.
    val person: JsonElement = items[index]
    val id: String = str(person, "id")
    var name: String = str(person, "name")
    if (name.isBlank()) {
      name = fc("photos_unnamed")
    }
    val label: String = fc("photos_show_person")
    val peopleSink = people
    val errSink = rowError
    val savingSink = saving
    val composeCtx = context
    val coroutineScope = scope
    val changedFn = changed
    val appVm = vm
    val dp = faceSize
    val panelColor = p.panel2
    Surface(
      shape = MaterialTheme.shapes.medium,
      color = panelColor,
    ) {
      PersonRow(
        appVm,
        person,
        dp.value,
        id,
        label,
        name,
        coroutineScope,
        changedFn,
        composeCtx,
        errSink,
        savingSink,
        peopleSink,
      )()
    }
  }
}
