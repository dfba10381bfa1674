/*
 * Shows one muted line of text as a single row inside a lazy list.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ComposableSingletonsFamAudioAcquire()
{
    Text(fc("download_empty"), color = P.muted)
}
