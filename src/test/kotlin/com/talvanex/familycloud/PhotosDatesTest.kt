/*
 * Checks that a backed-up photo is dated by the MediaStore's date taken rather than its arrival
 * time. A Robolectric content provider stands in for the MediaStore and holds one image row with a
 * 2023 date taken and today's date added. Camera backup is started, and the WorkManager test
 * driver releases its constraints. Once the work succeeds, Photos must show May 2023.
 */
package com.talvanex.familycloud

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.content.contentValuesOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.talvanex.familycloud.data.CameraBackup
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A backed-up photo is dated by what the phone knows of it, not by when it arrived. */
@RunWith(AndroidJUnit4::class)
class PhotosDatesTest : PhotosDriver() {
    @Test fun aBackedUpPhotoShowsOnTheDayThePhoneTookIt() {
        // Registers `PhoneMedia` under the MediaStore authority, so the app's MediaStore queries
        // and the insert below reach it.
        Robolectric.setupContentProvider(PhoneMedia::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability, so the app sees the phone as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // A camera photo without EXIF, taken on 1 May 2023 as the MediaStore says, copied onto the phone today.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val file = File(app.filesDir, "phone/IMG_0501.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // `date_added` and `date_modified` are in seconds, as the MediaStore stores them;
        // `datetaken` below is in milliseconds.
        val now = System.currentTimeMillis() / 1000
        // 1 May 2023 at 09:30 in the local zone, so the month shown does not depend on the
        // machine's zone.
        val taken = LocalDateTime.of(2023, 5, 1, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValuesOf(
            "_display_name" to "IMG_0501.jpg", "_size" to bytes.size.toLong(), "date_added" to now, "date_modified" to now,
            "relative_path" to "DCIM/Camera/", "bucket_display_name" to "Camera", "datetaken" to taken,
        ))!!
        // Opening the row's URI returns the JPEG file's bytes, which is what the backup uploads.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }

        scenario = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:photos")
        // Dana turns backup on (account 1); WorkManager runs it once the phone is online.
        CameraBackup.start(app, 1, wifi = false, charging = false, existing = true)
        val wm = WorkManager.getInstance(app)
        // `single` fails the test unless exactly one unique work named "camera-backup" was
        // enqueued.
        val work = wm.getWorkInfosForUniqueWork("camera-backup").get().single()
        // Marks that work's constraints as met, so the test driver runs it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Up to 60 seconds for the upload to finish.
        compose.waitUntil(60_000) { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }

        compose.onNodeWithTag("nav:photos").performClick()
        // Matched as a substring, since the month may appear inside a longer label.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("May 2023", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
