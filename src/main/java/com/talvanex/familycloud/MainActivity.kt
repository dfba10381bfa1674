package com.talvanex.familycloud

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.ui.AppViewModel
import com.talvanex.familycloud.ui.FamApp

/** The phone app: one view model for the whole UI, shown by FamApp. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels { AppViewModel.factory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The player hub binds to the playback service once; later calls keep the controller.
        PlayerHub.connect(this)
        setContent { FamApp(vm) }
    }

    // The view model opens a finished update's installer only while the app is in front, and
    // keeps it for the next return otherwise.
    override fun onStart() {
        super.onStart()
        vm.foreground = true
        vm.resumePendingInstall()
    }

    override fun onStop() {
        vm.foreground = false
        super.onStop()
    }
}
