package com.talvanex.familycloud

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import com.talvanex.familycloud.ui.FamilyCloudTheme

/**
 * The share target: files sent from another app (one or several) are saved to My Files or Family
 * through the upload queue. [cancellation] stops a copy into the queue that is still running.
 */
class ShareFilesActivity : ComponentActivity() {
    val cancellation = CancellationSignal()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> emptyList()
        }
        val content = ShareFilesContent(uris, this)
        setContent { FamilyCloudTheme { content() } }
    }
}
