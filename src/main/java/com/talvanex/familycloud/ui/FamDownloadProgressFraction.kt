/*
 * Gives a download's progress as downloadedBytes over totalBytes, clamped to 0..1; for example,
 * 300 of 100 bytes gives 3, which is shown as 1.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement
import kotlin.ranges.coerceIn

internal class FamDownloadProgressFraction(private val r: JsonElement) : Function0<Float> {
  public override fun invoke(): Float = (num(r, "downloadedBytes") / num(r, "totalBytes")).toFloat().coerceIn(0f, 1f)
}
