/*
 * Download progress as downloadedBytes over totalBytes read from r, clamped to 0..1.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class DownloadProgressFraction(
    private val r: JsonElement,
) : () -> Float {
    override fun invoke(): Float = (num(r, "downloadedBytes") / num(r, "totalBytes")).toFloat().coerceIn(0f, 1f)
}
