package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me

/**
 * Lazy list item for the greeting; it needs only Me.
 */
private class FamHomeGreetingItem(
    private val me: Me,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HomeGreeting(me)
    }
}
