/*
 * Draws a settings panel for one home tile key. A switch adds the key to style.homeTileOrder or
 * removes it from there. A clear button strips order entries that are not in allowed. Every edit
 * copies style and hands the copy to change. The panel keeps no state of its own, so the switch
 * shows the shown value it was built with, not the order it just wrote.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class HomeLayoutAllowedPanel(
    private val key: String,
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
    private val shown: Boolean,
    private val allowed: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel { 
                              Row(
                                  verticalAlignment = Alignment.CenterVertically,
                                  horizontalArrangement = Arrangement.SpaceBetween,
                              ) {
                                  Text(fc("home_layout_visible"), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                  Switch(
                                      checked = shown,
                                      onCheckedChange = { checked ->
                                          val order = if (checked) {
                                              // Filtering before appending leaves the key once, at
                                              // the end: [a, k, b] becomes [a, b, k], and [a, b]
                                              // becomes [a, b, k].
                                              style.homeTileOrder.filter { it != key } + key
                                          } else {
                                              // Unchecking removes every copy of the key and keeps
                                              // the relative order of the rest.
                                              style.homeTileOrder.filter { it != key }
                                          }
                                          change(style.copy(homeTileOrder = order))
                                      },
                                  )
                              }
                              // Keeps only allowed keys, in their current order: order [a, x, b]
                              // with allowed [a, b] gives [a, b].
                              val keptOrder = style.homeTileOrder.filter { it in allowed }
                              // The button appears only when the filter would drop at least one
                              // entry and this item is shown. An order made only of allowed keys
                              // hides it.
                              if (style.homeTileOrder != keptOrder && shown) {
                                  Spacer(Modifier.height(8.dp))
                                  OutlinedButton(onClick = { change(style.copy(homeTileOrder = keptOrder)) }) {
                                      Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                                      Spacer(Modifier.width(8.dp))
                                      Text(fc("home_item_clear"))
                                  }
                              } }
        return
    }
}
