/*
 * Pairs a StorageMapItem with the position and size of its rectangle.
 */
package com.talvanex.familycloud.ui

data class StorageRectangle(val item: StorageMapItem, val x: Float, val y: Float, val width: Float, val height: Float)
