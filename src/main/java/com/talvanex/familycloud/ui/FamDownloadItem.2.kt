/*
 * Composes one lazy-list entry per download record. The item at the given index is cast to a JSON
 * element and wrapped in a Panel. The panel's content is a download panel that gets the admin
 * flag, coroutine scope, view model, notice callback and shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.internal.rememberComposableLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

class FamDownloadItem(
  private val items: List<Any?>,
  private val admin: Boolean,
  private val scope: CoroutineScope,
  private val vm: AppViewModel,
  private val notice: Function1<String?, Unit>,
  private val revisionState: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ): Unit {
    // The cast throws ClassCastException if the list holds anything other than JSON elements.
    val r = items[index] as JsonElement
    // Each download is shown in its own panel
    Panel(null, rememberComposableLambda(1356924191, true,
        FamDownloadPanel(r, admin, scope, vm, notice, revisionState), composer, 54), composer, 48, 1)
  }
}
