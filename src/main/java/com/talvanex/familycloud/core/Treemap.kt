package com.talvanex.familycloud.core

import kotlin.math.max
import kotlin.math.min

/**
 * Squarified treemap layout.
 *
 * Behavior notes:
 *   - degenerate input (empty, non-positive dims, no positive value) → emptyList()
 *   - non-positive / NaN / infinite sizes are DROPPED and not tiled
 *   - input is stable-sorted DESC by value first; tiles carry ORIGINAL index
 */
fun squarify(sizes: List<Double>, width: Double, height: Double): List<TreemapTile> {
    // Drop non-positive and non-finite sizes; they get no tile.
    val positive = sizes.withIndex()
        .filter { it.value > 0 && it.value.isFinite() }
        .sortedByDescending { it.value }
    val total = positive.sumOf { it.value }
    if (positive.isEmpty() || width <= 0 || height <= 0 || total <= 0) return emptyList()

    val scale = (width * height) / total
    val tiles = ArrayList<TreemapTile>(positive.size)
    var x = 0.0; var y = 0.0; var w = width; var h = height
    var i = 0
    while (i < positive.size) {
        val shortSide = min(w, h)
        var end = i + 1
        while (end < positive.size && worst(positive, scale, i, end + 1, shortSide) <= worst(positive, scale, i, end, shortSide)) {
            end++
        }
        val rowArea = (i until end).sumOf { positive[it].value * scale }
        if (w >= h) {
            // Lay the row in a vertical strip along the left edge.
            val rw = if (h > 0) rowArea / h else 0.0
            var cy = y
            for (j in i until end) {
                val sh = if (rw > 0) (positive[j].value * scale) / rw else 0.0
                tiles += TreemapTile(positive[j].index, x, cy, rw, if (j == end - 1) y + h - cy else sh)
                cy += sh
            }
            x += rw; w -= rw
        } else {
            // Lay the row in a horizontal strip along the top edge.
            val rh = if (w > 0) rowArea / w else 0.0
            var cx = x
            for (j in i until end) {
                val sw = if (rh > 0) (positive[j].value * scale) / rh else 0.0
                tiles += TreemapTile(positive[j].index, cx, y, if (j == end - 1) x + w - cx else sw, rh)
                cx += sw
            }
            y += rh; h -= rh
        }
        i = end
    }
    return tiles
}

/** The same layout for Compose's Float dp sizes. */
fun squarify(sizes: List<Double>, width: Float, height: Float) = squarify(sizes, width.toDouble(), height.toDouble())

/** Worst aspect ratio of a strip holding positive[a, b), laid along shortSide. */
private fun worst(positive: List<IndexedValue<Double>>, scale: Double, a: Int, b: Int, shortSide: Double): Double {
    var sum = 0.0; var maxV = 0.0; var minV = Double.MAX_VALUE
    for (j in a until b) {
        val area = positive[j].value * scale
        sum += area; maxV = max(maxV, area); minV = min(minV, area)
    }
    val ss2 = shortSide * shortSide
    val sum2 = sum * sum
    return max((ss2 * maxV) / sum2, sum2 / (ss2 * minV))
}
