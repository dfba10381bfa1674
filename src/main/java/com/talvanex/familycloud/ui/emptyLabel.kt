/*
 * Lazy list item content showing the fc text for the "empty" key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val emptyLabel: @Composable LazyItemScope.() -> Unit = { Text(fc("empty")) }
