package com.talvanex.familycloud.core

data class TreemapTile(val index: Int, val x: Double, val y: Double, val width: Double, val height: Double)
