package com.talvanex.familycloud.ui

import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.PhotoFingerprint
import kotlinx.serialization.json.JsonElement

/** Device photos and cloud entries grouped under one [PhotoFingerprint]. */
internal data class PhotoMatchGroup(
    val key: PhotoFingerprint,
    val device: List<DevicePhoto>,
    val cloud: List<JsonElement>,
)
