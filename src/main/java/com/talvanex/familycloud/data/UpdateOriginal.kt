package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.Transfer

/** Keeps queue-facing state (progress/attempts) of the stored original in sync with the transfer. */
suspend fun CameraOriginalDao.updateOriginal(original: CameraOriginal, transfer: Transfer) {
    // Only state, location, confirmedBytes and attempts change; other columns keep their stored
    // values.
    update(original.update(transfer))
}
