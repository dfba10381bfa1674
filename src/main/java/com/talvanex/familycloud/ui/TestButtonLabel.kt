/*
 * Shows the test button's label, switching to the testing text while busy is true; the delegated
 * read makes the label recompose when busy changes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

private class TestButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    fun RowScope.invoke() {
        val busy by busy
        Text(fc(if (busy) "sources_testing" else "sources_test"))
    }
}
