/*
 * Lazy-list item that shows BusyOrError for the given Remote, passing a callback that sets the
 * shared offset state back to 0.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class BusyOrErrorItem(private val data: Remote, private val offset: MutableIntState) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() { BusyOrError(data) { offset.intValue = 0 } }
}
