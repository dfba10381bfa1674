/*
 * Gives a transfer's progress as confirmed bytes over size, clamped to 0..1; 512 of 1024 gives
 * 0.5.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.data.TransferRow

internal data class TransferProgress(private val row: TransferRow) : () -> Float {
    override fun invoke(): Float =
        (row.bytesConfirmed.toDouble() / row.size).coerceIn(0.0, 1.0).toFloat()
}
