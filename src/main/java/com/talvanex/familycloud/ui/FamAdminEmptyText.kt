package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The muted "empty" line shown as a lazy list item. LazyItemScope receiver mirrors the
 *  LazyListScope.item { } builder. */
@Composable fun LazyItemScope.FamAdminEmptyText() { Text(fc("empty"), color = p.muted) }
