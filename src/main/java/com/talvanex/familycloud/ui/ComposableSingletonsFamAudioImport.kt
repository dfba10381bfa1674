/*
 * Supplies three fixed pieces of UI content: two row-scoped text labels and a full-width progress
 * bar for a lazy list item, none taking parameters.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun RowScope.ComposableSingletonsFamAudioImport1()
{
    Text(fc("audio_import_confirm"))
}

@Composable
fun LazyItemScope.ComposableSingletonsFamAudioImport2()
{
    // Indeterminate, as no progress value is passed.
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

@Composable
fun RowScope.ComposableSingletonsFamAudioImport3()
{
    Text(fc("audio_choose_files"))
}
