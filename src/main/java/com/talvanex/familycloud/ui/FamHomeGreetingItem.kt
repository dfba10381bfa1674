/*
 * Adapts HomeGreeting into a lazy-list item: GreetingItem builds a FamHomeGreetingItem for the
 * given Me and renders it immediately.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me

internal class FamHomeGreetingItem(
    private val me: Me,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeGreeting(me)
    }
}

@Composable internal fun LazyItemScope.GreetingItem(me: Me) = FamHomeGreetingItem(me)(this)
