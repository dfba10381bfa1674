/*
 * Fetches camera albums from CameraBackup.albums, suspending inside a coroutine.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.data.CameraBackup

suspend fun loadCameraAlbums(context: Context): List<CameraBackup.Album> =
    CameraBackup.albums(context)
