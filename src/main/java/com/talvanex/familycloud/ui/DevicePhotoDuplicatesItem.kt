/*
 * Renders the controls and status text for a duplicate-photo scan inside a lazy list item. Every
 * piece of scan state lives in the state holders the caller passes in, and
 * scanDevicePhotoDuplicates receives the same holders and writes its results back into them. While
 * a scan is running, an indeterminate bar shows during listing, then a checked-of-total bar, plus
 * a cancel button. When no scan is running, a scan button starts one. Once a scan is done, a
 * message says whether it was partial or found nothing.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DevicePhotoDuplicatesItem(private val compareCloud: Boolean,
        private val running: Boolean, private val context: Context, private val vm: AppViewModel, private val scope: CoroutineScope, private val listing: MutableState<Boolean>, private val total: MutableIntState, private val checked: MutableIntState, private val job: MutableState<Job?>, private val groups: MutableState<List<PhotoMatchGroup>>, private val partial: MutableState<Boolean>, private val done: MutableState<Boolean>, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(text = fc(if (compareCloud) "photo_duplicates_both" else "photo_duplicates_device"), style = FcType.item)
        if (compareCloud) {
            Text(text = fc("photo_duplicates_index"), color = p.textSecondary, style = FcType.meta)
        }
        if (running) {
            if (listing.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(text = fc("photo_duplicates_listing"))
            } else {
                // The lambda reads checked and total each time it is called, so the bar can
                // advance without being rebuilt. A total of zero gives 0 rather than a float 0/0,
                // which would be NaN. For example, 30 checked of 120 gives 0.25.
                LinearProgressIndicator(progress = remember<() -> Float> {
                    {
                        if (this.total.intValue == 0) 0.0f
                        else this.checked.intValue.toFloat() / this.total.intValue
                    }
                }, modifier = Modifier.fillMaxWidth())
                Text(text = context.getString(R.string.fa_photo_duplicates_checked, this.checked.intValue, this.total.intValue))
            }
            TextButton(onClick = remember {
                {
                    // If job holds null because no scan job is stored, nothing is cancelled.
                    this.job.value?.cancel()
                    Unit
                }
            }, content = `ComposableSingletons$PhotoDuplicatesKt`.cancelLabel)
        } else {
            // Only the four plain values are remember keys. The state holders are passed as
            // objects, so the scan updates the very states this item reads.
            Button(onClick = remember(compareCloud, vm, scope, context) {
                {
                    scanDevicePhotoDuplicates(compareCloud, vm, scope, groups, partial, done, checked, listing, error, context, total, job)
                }
            }, modifier = Modifier.testTag("duplicates:scan"), content = `ComposableSingletons$PhotoDuplicatesKt`.startLabel)
        }
        // The error shows whether or not a scan is running.
        error.value?.let { it ->
            Text(text = it, color = p.danger)
        }
        if (done.value && partial.value) {
            Text(text = fc("photo_duplicates_partial"), color = p.textSecondary)
        }
        // Requiring a scan that was not partial keeps an incomplete scan from being reported as
        // having found no duplicates.
        if (done.value && groups.value.isEmpty() && !partial.value) {
            Text(text = fc("photo_duplicates_no_results"))
        }
    }
}
