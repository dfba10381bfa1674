/*
 * Names the device space and joins paths; an empty parent means the root.
 */
@file:JvmName("DeviceStorageKt")

package com.talvanex.familycloud.files

const val DEVICE_SPACE = "device"

fun childPath(parent: String, name: String) = if (parent.isEmpty()) name else "$parent/$name"
