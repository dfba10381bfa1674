/*
 * Shows one element as a lazy-list hero with fc of "discover" when discovered is true and
 * "overview" otherwise. Its tap action does nothing.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class MediaDetailHeroItem(
    private val vm: AppViewModel,
    private val item: JsonElement,
    private val discovered: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MediaHero(vm, item, fc(if (discovered) "discover" else "overview")) { }
    }
}
