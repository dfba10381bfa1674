/*
 * Callback object that, when invoked, writes its captured DevicePhoto into the shared deleteDevice
 * state, replacing any earlier value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.files.DevicePhoto

private class DeleteDeviceAction(private val photo: DevicePhoto, private val deleteDevice: MutableState<DevicePhoto?>) : () -> Unit {
    override fun invoke() {
        deleteDevice.value = this.photo
    }
}
