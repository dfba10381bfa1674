/*
 * Cancels the unique "transfer-drain" work and blocks the calling thread until WorkManager reports
 * the cancel result.
 */
package com.talvanex.familycloud.ui

import android.app.Application
import androidx.work.Operation
import androidx.work.WorkManager

fun AppViewModel.cancelTransferDrain(): Operation.State.SUCCESS =
    WorkManager.getInstance(getApplication<Application>()).cancelUniqueWork("transfer-drain").result.get()
