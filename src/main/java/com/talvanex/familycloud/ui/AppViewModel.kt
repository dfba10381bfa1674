package com.talvanex.familycloud.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.core.SessionStore
import com.talvanex.familycloud.core.UpdateReminder
import com.talvanex.familycloud.core.mediaFileSpaces
import com.talvanex.familycloud.data.PlayerHub
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient

class AppViewModel(app: Application) : AndroidViewModel(app) {
    companion object {
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                AppViewModel(application)
            }
        }
    }

    val service: FamilyCloudApi get() = api

    // Theme mode + accent, persisted.
    internal val prefs = getApplication<Application>()
        .getSharedPreferences("fc-ui", Context.MODE_PRIVATE)
    private val updatePrefs = getApplication<Application>()
        .getSharedPreferences("famapp-update-notices", Context.MODE_PRIVATE)
    private val _themeMode = MutableStateFlow(
        ThemeMode.valueOf(prefs.getString("themeMode", ThemeMode.DARK.name)!!)
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode
    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        prefs.edit().putString("themeMode", mode.name).apply()
    }
    private val _accentIndex = MutableStateFlow(prefs.getInt("accent", 0))
    val accentIndex: StateFlow<Int> = _accentIndex
    fun setAccent(index: Int) {
        _accentIndex.value = index
        prefs.edit().putInt("accent", index).apply()
    }

    // Glass preset and knob values persist here.
    private val _glassPreset = MutableStateFlow(prefs.getString("glass", "fine")!!)
    val glassPreset: StateFlow<String> = _glassPreset
    fun setGlassPreset(name: String) {
        _glassPreset.value = name
        GlassLab.applyPreset(name)
        persistGlass()
    }
    fun persistGlass() {
        // Knob values persist so a tuned look survives a restart.
        prefs.edit()
            .putString("glass", _glassPreset.value)
            .putFloat("glassRefr", GlassLab.refraction.floatValue)
            .putFloat("glassBlur", GlassLab.blurPx.floatValue)
            .putFloat("glassFringe", GlassLab.fringe.floatValue)
            .apply()
    }

    internal var api = com.talvanex.familycloud.data.TransferWorker.buildApi(app)
    internal val transferDao = com.talvanex.familycloud.data.TransferDb.get(app).transfers()
    val transfers = transferDao.observeAll()
    val activeTransfers = transferDao.observeActiveCount()
    init {
        // A 401 from any caller while signed in ends the session.
        api.onUnauthorized = { if (_screen.value is Screen.App) sessionExpired() }
        GlassLab.applyPreset(_glassPreset.value)
        GlassLab.refraction.floatValue = prefs.getFloat("glassRefr", GlassLab.refraction.floatValue)
        GlassLab.blurPx.floatValue = prefs.getFloat("glassBlur", GlassLab.blurPx.floatValue)
        GlassLab.fringe.floatValue = prefs.getFloat("glassFringe", GlassLab.fringe.floatValue)
    }

    // State, so the timeline under the viewer sees it set when the viewer closes.
    var returnPhotoId: String? by mutableStateOf(null)

    // Gallery viewer workspaces.
    val lastPhotoCollection  = mutableMapOf<Long, List<JsonElement>>()
    val photoWorkspaces = mutableMapOf<String, Pair<List<JsonElement>, String?>>()
    internal val photoDateWorkspaces = mutableMapOf<String, PhotoDateSnapshot>()
    private val _photoRevision = MutableStateFlow(0)
    val photoRevision: StateFlow<Int> = _photoRevision
    private val _hiddenPhotosUnlocked = MutableStateFlow(false)
    internal val hiddenPhotosUnlocked: StateFlow<Boolean> = _hiddenPhotosUnlocked
    private var hiddenPhotosTimer: Job? = null

    /** Unlocks hidden photos; they lock again once the granted duration runs out. */
    internal suspend fun unlockHiddenPhotos(password: String) {
        val duration = offMain { api.unlockHiddenPhotos(password) } ?: return
        _hiddenPhotosUnlocked.value = true
        hiddenPhotosTimer?.cancel()
        hiddenPhotosTimer = viewModelScope.launch {
            delay(duration)
            lockHiddenPhotos()
        }
    }

    internal fun lockHiddenPhotos() {
        api.lockHiddenPhotos()
        hiddenPhotosTimer?.cancel()
        hiddenPhotosTimer = null
        _hiddenPhotosUnlocked.value = false
    }

    /** Moves photos into the hidden set; they leave every other photo list. */
    internal suspend fun moveIntoHiddenPhotos(ids: Set<String>) {
        offMain { api.requestJson("POST", "/api/photos/hidden/items", jb("ids" to ids.toList())) }
        photosChanged(ids)
    }

    /** Moves hidden photos back to the timeline; needs the unlock grant (the key header). */
    internal suspend fun restoreHiddenPhotos(ids: Set<String>) {
        offMain { api.requestJson("POST", "/api/photos/hidden/restore", jb("ids" to ids.toList())) }
        photosChanged(ids)
    }

    /** The photo the viewer closed on, so the grid scrolls back to it. */
    @JvmName("keepReturnPhotoId") fun setReturnPhotoId(id: String?) { returnPhotoId = id }

    internal val verifiedCloudCopies = MutableStateFlow<Map<String, String>>(emptyMap())
    internal fun photosTrashed(ids: Set<String>) { verifiedCloudCopies.value = emptyMap(); photosChanged(ids) }
    // Drops cached photo workspaces and removed photos after any change.
    internal fun photosChanged(ids: Set<String> = emptySet()) {
        photoWorkspaces.clear()
        photoDateWorkspaces.clear()
        lastPhotoCollection.replaceAll { _, pages -> pages.filterNot { str(it, "id") in ids } }
        _photoRevision.update { it + 1 }
    }
    /** Shows or hides a person in People; the reply holds the person as saved. Call off the main thread. */
    internal fun fetchPersonResponse(id: String, show: Boolean): JsonElement =
        service.requestJson("PUT", "/api/photos/people/${enc(id)}", jb("hidden" to !show))
    internal fun setPersonHidden(id: String, hidden: Boolean, context: Context) { fetchPersonResponse(id, !hidden); photosChanged() }
    private val folderWorkspaces = java.util.concurrent.ConcurrentHashMap<String, FilesState>()
    // Generation counter: a newer folder load supersedes older ones.
    private val fileLoads = java.util.concurrent.atomic.AtomicLong()
    // Per-album save progress, keyed by album id.
    private val _albumSaves = MutableStateFlow<Map<String, AlbumSaveProgress>>(emptyMap())
    internal val albumSaves: StateFlow<Map<String, AlbumSaveProgress>> = _albumSaves
    private val albumSaveJobs = mutableMapOf<String, Job>()

    internal val _screen = MutableStateFlow<Screen>(Screen.Splash)
    val screen: StateFlow<Screen> = _screen

    internal val _errors = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val errors: SharedFlow<String> = _errors

    // Server host without the scheme.
    val serverHost: String get() = api.baseUrl.removePrefix("https://").removePrefix("http://")

    private var expiryWork: Job? = null

    init {
        // Until the server picker saves an address there is nothing to check against.
        if (com.talvanex.familycloud.data.TransferWorker.serverUrl(app) == null) _screen.value = Screen.ServerPicker
        else startUp()
        // The video workspace is prepared once the signed-in frame is up: after sign-in, after the
        // walkthrough or after a forced password change, once for each account that signs in.
        viewModelScope.launch {
            _screen.map { s -> (s as? Screen.App)?.takeIf { !it.onboarding && !it.me.mustChangePassword }?.me?.id }
                .distinctUntilChanged().collect { if (it != null) warmVideoWorkspace() }
        }
        // Re-evaluate the update banner's reminder every minute.
        viewModelScope.launch {
            while (true) {
                delay(60_000L)
                _screen.update { s ->
                    if (s is Screen.App && s.update != null) {
                        s.copy(updateNoticeVisible = shouldShowUpdate(s.update.versionCode))
                    } else s
                }
            }
        }
    }

    /** Saves the server's address from the picker and runs the start-up check against it. */
    fun chooseServer(url: String) {
        prefs.edit().putString("server", url.trimEnd('/')).commit()
        api = com.talvanex.familycloud.data.TransferWorker.buildApi(getApplication()).also { it.onUnauthorized = api.onUnauthorized }
        _screen.value = Screen.Splash
        startUp()
    }

    private fun startUp() {
        viewModelScope.launch(Dispatchers.IO) {
            val splashStarted = System.currentTimeMillis()
            val health = try {
                val t0 = System.currentTimeMillis()
                api.health()
                System.currentTimeMillis() - t0
            } catch (e: Exception) {
                null
            }
            // `me()` is retried a few times; only a signed-out answer is definitive.
            var confirmedSignedOut = api.sessionToken() == null
            var me: Me? = null
            if (!confirmedSignedOut) {
                for (i in 1..3) {
                    try {
                        me = api.me()
                        break
                    } catch (e: Exception) {
                        if (e is ApiException && e.signedOut) {
                            confirmedSignedOut = true
                            break
                        }
                        Thread.sleep(2_000L * i)
                    }
                }
            }
            // The splash stays up for at least 1.6 seconds.
            val elapsed = System.currentTimeMillis() - splashStarted
            if (elapsed < 1600L) Thread.sleep(1600L - elapsed)
            if (me != null) enterApp(me)
            else _screen.value = Screen.Auth(prefs.getString("lastUser", null), health)
            if (!confirmedSignedOut) {
                com.talvanex.familycloud.data.TransferWorker.kick(getApplication())
            }
        }
    }

    fun signIn(username: String, password: String) {
        val prior = _screen.value as? Screen.Auth
        _screen.value = Screen.Splash
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Let a running session teardown finish first.
                expiryWork?.join()
                // A different account can't sign in while the last one is still remembered.
                val lastUser = prefs.getString("lastUser", null)
                if (lastUser != null && !lastUser.equals(username.trim(), ignoreCase = true)) {
                    throw ApiException(
                        409,
                        getApplication<Application>().getString(R.string.fa_account_switch_pending, lastUser),
                    )
                }
                api.login(username, password)
                val me = api.me()
                prefs.edit().putString("lastUser", me.username).apply()
                enterApp(me)
                com.talvanex.familycloud.data.TransferWorker.kick(getApplication())
            } catch (e: Exception) {
                val auth = prior ?: Screen.Auth(username, null)
                _screen.value = auth.copy(error = userMessage(e))
            }
        }
    }

    /** Shows the update banner only when the published build is newer than this one. */
    fun checkForUpdate() {
        if (_screen.value !is Screen.App) return
        viewModelScope.launch(Dispatchers.IO) {
            val latest = api.latestAppVersion() ?: return@launch
            if (latest.versionCode <= 92) return@launch
            _screen.update { s ->
                if (s is Screen.App) s.copy(update = latest, updateNoticeVisible = shouldShowUpdate(latest.versionCode)) else s
            }
        }
    }

    private fun shouldShowUpdate(version: Int) = UpdateReminder.visible(
        version,
        updatePrefs.getInt("version", 0),
        updatePrefs.getBoolean("dismissed", false),
        updatePrefs.getLong("remindAt", 0L),
        System.currentTimeMillis(),
    )

    fun remindUpdate(version: Int, hours: Int) {
        if (hours !in listOf(1, 24, 168)) return
        suppressUpdate(version, dismissed = false, showAfter = System.currentTimeMillis() + hours * 3_600_000L)
    }

    fun dismissUpdate(version: Int) = suppressUpdate(version, dismissed = true, showAfter = 0L)

    /** The About page's own check: the published version, or null when it can't be fetched. */
    suspend fun checkAppUpdate(): FamilyCloudApi.VersionInfo? =
        offMain { api.latestAppVersion() }

    /** The banner's "remind me in N days": the offered update stays hidden that long. */
    fun setUpdateReminderInterval(days: Int) {
        val version = (_screen.value as? Screen.App)?.update?.versionCode ?: return
        suppressUpdate(version, dismissed = false, showAfter = System.currentTimeMillis() + days * 86_400_000L)
    }

    private fun suppressUpdate(version: Int, dismissed: Boolean, showAfter: Long) {
        if ((_screen.value as? Screen.App)?.update?.versionCode != version) return
        updatePrefs.edit()
            .putInt("version", version)
            .putBoolean("dismissed", dismissed)
            .putLong("remindAt", showAfter)
            .apply()
        _screen.update { screen ->
            (screen as? Screen.App)?.let { app ->
                app.update
                    ?.takeIf { it.versionCode == version }
                    ?.let { app.copy(updateNoticeVisible = false) }
            } ?: screen
        }
    }

    // ---- Video workspace, prepared ahead of time.
    var videoBridge: VideoWorkspaceBridge? = null
    var videoWorkspace: WebView? = null
    var videoWorkspaceSession: String? = null
    var videoWarmFailed: Boolean = false
    private var videoWarmup: Job? = null

    // The media item a long press asked a menu for (the title-page builder's episode tiles).
    val contextMenu = MutableStateFlow<JsonElement?>(null)
    fun showContextMenu(item: JsonElement) { contextMenu.value = item }

    fun warmVideoWorkspace() {
        if (videoWorkspace != null) return
        if (videoWarmup?.isActive == true) return
        val app = _screen.value as? Screen.App ?: return
        if (app.onboarding || app.me.mustChangePassword) return
        val token = service.sessionToken()
        videoWarmup = viewModelScope.launch {
            try {
                delay(750L)
                val result = offMain { api.videoWorkspace() }
                // The session or account may have changed while the workspace was requested.
                if (service.sessionToken() != token) return@launch
                val live = _screen.value as? Screen.App ?: return@launch
                if (live.me?.id != app.me.id) return@launch
                val bridge = VideoWorkspaceBridge()
                val view = prepareVideoView(getApplication(), str(result, "url"), bridge) {
                    videoWarmFailed = true
                }
                videoWarmFailed = false
                videoBridge = bridge
                videoWorkspaceSession = token
                videoWorkspace = view
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    suspend fun awaitVideoWarmup() {
        videoWarmup?.join()
    }

    fun clearVideoWorkspace() {
        videoWarmup?.cancel()
        videoWarmup = null
        videoWarmFailed = false
        videoWorkspace?.let { view ->
            view.removeJavascriptInterface("FamAppMedia")
            view.stopLoading()
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        videoWorkspace = null
        videoWorkspaceSession = null
        videoBridge?.detach()
        videoBridge = null
    }

    override fun onCleared() {
        clearVideoWorkspace()
        getApplication<Application>().unregisterReceiver(downloadDone)
    }

    // ---- In-app update install: download with progress, then hand the APK
    // to the system installer. DownloadManager owns the bytes; we poll for
    // the UI's % bar.
    private var updateDownloadId = -1L
    private var pendingInstallId = -1L
    private val downloadDone = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            val id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id != -1L && id == updateDownloadId) openInstaller(id)
        }
    }

    init {
        ContextCompat.registerReceiver(
            getApplication(), downloadDone,
            android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** Downloads the published APK through DownloadManager; the installer
     *  opens when the download completes. */
    fun installUpdate(info: FamilyCloudApi.VersionInfo) {
        if (updateDownloadId != -1L) return
        val req = android.app.DownloadManager.Request(
            Uri.parse(api.baseUrl + "/app/family-cloud.apk?v=${info.versionCode}")
        )
            // The APK is served to signed-in accounts only, and DownloadManager has no cookie jar.
            .apply { api.sessionToken()?.let { addRequestHeader("Cookie", "session=$it") } }
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalPublicDir(
                android.os.Environment.DIRECTORY_DOWNLOADS,
                "family-cloud-${info.versionName}.apk",
            )
        val dm = getApplication<Application>()
            .getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        updateDownloadId = dm.enqueue(req)
        setUpdateProgress(0)
        watchDownload(dm)
    }

    private fun watchDownload(dm: android.app.DownloadManager) {
        viewModelScope.launch(Dispatchers.IO) {
            while (updateDownloadId != -1L) {
                var status = -1
                var soFar = 0L
                var total = -1L
                dm.query(android.app.DownloadManager.Query().setFilterById(updateDownloadId))
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            status = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))
                            soFar = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            total = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        }
                    }
                when (status) {
                    // The completion broadcast opens the installer.
                    android.app.DownloadManager.STATUS_SUCCESSFUL -> return@launch
                    // A failed or vanished download both count as failure.
                    android.app.DownloadManager.STATUS_FAILED, -1 -> {
                        updateDownloadId = -1L
                        setUpdateProgress(-1)
                        _errors.emit("The update download failed. Check the connection and tap the banner again.")
                        return@launch
                    }
                }
                val pct = if (total > 0) (soFar * 100 / total).toInt() else 0
                setUpdateProgress(pct)
                delay(600L)
            }
        }
    }

    private fun setUpdateProgress(p: Int) {
        _screen.update { s -> if (s is Screen.App) s.copy(updateProgress = p) else s }
    }

    private fun openInstaller(id: Long) {
        val app = getApplication<Application>()
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        val uri = dm.getUriForDownloadedFile(id)
        updateDownloadId = -1L
        setUpdateProgress(-1)
        if (uri == null) {
            viewModelScope.launch { _errors.emit("The update finished but could not be opened. Install it from the download notification.") }
            return
        }
        // In the background: keep the completed install for when the app returns.
        if (!foreground) {
            pendingInstallId = id
            return
        }
        pendingInstallId = -1L
        // INSTALL_PACKAGE hands the APK to the system installer.
        val intent = android.content.Intent(android.content.Intent.ACTION_INSTALL_PACKAGE)
            .setData(uri)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try { app.startActivity(intent) } catch (e: Exception) {
            viewModelScope.launch { _errors.emit("Could not open the installer. Install it from the download notification instead.") }
        }
    }

    @Volatile var foreground: Boolean = false

    fun resumePendingInstall() {
        if (pendingInstallId != -1L) openInstaller(pendingInstallId)
    }

    private suspend fun enterApp(me: Me) {
        clearFileNavigation()
        folderWorkspaces.clear()
        photoWorkspaces.clear()
        photoDateWorkspaces.clear()
        lastPhotoCollection.clear()
        verifiedCloudCopies.value = emptyMap()
        returnPhotoId = null
        fileLoads.incrementAndGet()
        com.talvanex.familycloud.files.CloudFiles.signedIn(getApplication(), api, me)
        // The walkthrough opens once per account after sign-in; a forced
        // password change takes precedence.
        val needOnboarding = !me.mustChangePassword &&
            !com.talvanex.familycloud.data.CameraBackup.prefs(getApplication())
                .getBoolean("onboarded-${me.id}", false)
        _screen.value = Screen.App(me, onboarding = needOnboarding, files = FilesState())
        loadFolder("home", "")
        checkForUpdate()
    }

    /** Guided walkthrough done. */
    fun finishOnboarding() = _screen.update { s ->
        if (s is Screen.App) s.copy(onboarding = false) else s
    }

    /** Shows the walkthrough again. */
    fun showOnboarding() = _screen.update { s ->
        if (s is Screen.App) s.copy(onboarding = true) else s
    }

    private fun clearFileNavigation() {
        synchronized(folderHistory) { folderHistory.clear() }
        _fileClipboard.value = null
        cancelLocationTransfer()
        fileOperationApi?.http?.dispatcher?.cancelAll()
        fileOperationApi = null
        _locationProgress.value = null
        _pasteBusy.value = false
    }

    fun canFolderBack(space: String) = synchronized(folderHistory) { (folderHistory[space]?.index ?: 0) > 0 }
    fun canFolderForward(space: String) = synchronized(folderHistory) {
        folderHistory[space]?.let { it.index < it.paths.lastIndex } ?: false
    }

    fun folderHistory(forward: Boolean) {
        val app = _screen.value as? Screen.App ?: return
        val path = synchronized(folderHistory) {
            val state = folderHistory[app.files.space] ?: return
            val next = state.index + if (forward) 1 else -1
            if (next !in state.paths.indices) return
            state.index = next
            state.paths[next]
        }
        viewModelScope.launch(Dispatchers.IO) { loadFolder(app.files.space, path, recordHistory = false) }
    }

    // ---- File clipboard. In-memory: it survives switching spaces.
    internal val _fileClipboard = MutableStateFlow<FileClipboard?>(null)
    val fileClipboard: StateFlow<FileClipboard?> = _fileClipboard
    internal val _pasteBusy = MutableStateFlow(false)
    val pasteBusy: StateFlow<Boolean> = _pasteBusy
    internal val _locationProgress = MutableStateFlow<LocationProgress?>(null)
    val locationProgress: StateFlow<LocationProgress?> = _locationProgress
    internal var fileOperationApi: FamilyCloudApi? = null
    internal var locationJob: Job? = null

    fun copyFiles(names: Set<String>, move: Boolean) {
        val app = _screen.value as? Screen.App ?: return
        stageFiles(app.files.space, app.files.path, app.files.entries.filter { it.name in names }, move)
    }

    /** Queue selected entries from their real source after search or navigation. */
    fun stageFiles(space: String, path: String, entries: List<FileEntry>, move: Boolean) {
        val app = _screen.value as? Screen.App ?: return
        if (entries.isEmpty() || _pasteBusy.value) return
        _fileClipboard.value = FileClipboard(
            app.me.id,
            space,
            path,
            entries.map { it.name },
            move && space !in mediaFileSpaces,
            entries.associate { it.name to it.version },
        )
    }

    fun clearClipboard() { if (!_pasteBusy.value) _fileClipboard.value = null }

    /** Cancels a running location transfer and its in-flight HTTP calls. */
    fun cancelLocationTransfer() {
        if (_locationProgress.value != null) {
            locationJob?.cancel()
            fileOperationApi?.http?.dispatcher?.cancelAll()
        }
    }

    /** Copy or move the clipboard into the current folder. A paste into
     *  another space needs shareConfirmed. */
    fun pasteFiles(shareConfirmed: Boolean = false) {
        val app = _screen.value as? Screen.App ?: return
        val clip = _fileClipboard.value ?: return
        if (clip.account != app.me.id || _pasteBusy.value) return
        // Media spaces never take part in a filesystem paste.
        if (clip.space in mediaFileSpaces || app.files.space in mediaFileSpaces) return
        if (clip.space == "device") {
            // Device files pasted into Family Shared need confirmation.
            if (app.files.space == "family" && !shareConfirmed) return
            pasteLocation(app.files.space, app.files.path)
            return
        }
        val crossSpace = clip.space != app.files.space
        if (crossSpace && !shareConfirmed) return
        // Moving entries into their own folder does nothing.
        if (clip.move && clip.space == app.files.space && clip.path == app.files.path) return

        val token = api.sessionToken() ?: return
        // Own long-read client for the copy walk; stored so sign-out can
        // cancel its calls.
        val opApi = FamilyCloudApi(api.baseUrl, TokenSessionStore(token), api.originHeader,
            OkHttpClient.Builder().readTimeout(120, java.util.concurrent.TimeUnit.SECONDS))
        fileOperationApi = opApi
        _pasteBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            var copied = 0
            for (name in clip.names) {
                try {
                    val moving = clip.move && !crossSpace
                    // Clipboard source, not this tab: the folder may have changed since staging.
                    val from = if (clip.path.isEmpty()) name else "${clip.path}/$name"
                    val newSp = app.files.space; val newPath = app.files.path
                    val conflict = when {
                        moving -> opApi.move(clip.space, from, newSp, newPath, clip.versions[name])
                        else -> opApi.transfer(
                            clip.space, from, newSp, newPath,
                            clip.versions[name]?.let { listOf(it) },
                        )
                    }
                    com.talvanex.familycloud.data.TransferWorker.kick(getApplication())
                    if (conflict != null) {
                        _errors.emit("\"$name\" snapshot changed; refresh and confirm again.")
                    } else {
                        copied++
                        _errors.emit(when {
                            clip.move && !crossSpace -> "\"$name\" moved."
                            else -> "Upload started for \"$name\"."
                        })
                    }
                } catch (e: Exception) {
                    if (e is ApiException && e.signedOut) { sessionExpired(); break }
                    _errors.emit(userMessage(e))
                }
            }
            // A cancelled paste stops here.
            ensureActive()
            _pasteBusy.value = false
            if (copied > 0) refreshIdentity(quiet = true)
            loadFolder(app.files.space, app.files.path, true)
            if (clip.move) _fileClipboard.value = null
        }
    }

    /** Copies or moves the clipboard into the given space and path, with progress. */
    fun pasteLocation(space: String, path: String) {
        val app = _screen.value as? Screen.App ?: return
        val clip = _fileClipboard.value ?: return
        if (clip.account != app.me.id || _pasteBusy.value) return
        val token = api.sessionToken()
        // Device-to-device transfers work without a session.
        if (token == null && !(space == "device" && clip.space == "device")) return
        val opApi = FamilyCloudApi(api.baseUrl, object : SessionStore {
            override fun read(): String? = token
            override fun write(token: String?) {}
        }, api.originHeader,
            OkHttpClient.Builder().readTimeout(120, java.util.concurrent.TimeUnit.SECONDS))
        fileOperationApi = opApi
        _pasteBusy.value = true
        _locationProgress.value = LocationProgress()
        val context = getApplication<Application>()
        locationJob = viewModelScope.launch(Dispatchers.IO) {
            runPasteLocation(context, opApi, clip, space, path, this@AppViewModel, token)
        }
    }

    /** True while no location job exists or the current one is still running. */
    internal fun isLocationJobActive(): Boolean = locationJob?.isActive != false

    /** Opens a folder of a space by its path from the root (breadcrumbs, grid tiles). */
    fun openFolder(space: String, path: String) = openSpace(space, path)

    fun openSpace(space: String, path: String? = null) {
        val app = _screen.value as? Screen.App ?: return
        val account = app.me?.id ?: return
        val current = (_screen.value as? Screen.App)?.files
        if (path == null && current?.space == space && !current.loading) return
        viewModelScope.launch(Dispatchers.IO) {
            val live = _screen.value as? Screen.App ?: return@launch
            if (live.me?.id != account) return@launch
            val restored = if (path == null) folderWorkspaces["$account:$space"] else null
            val target = path ?: restored?.path.orEmpty()
            if (restored != null) _screen.update { screen ->
                (screen as? Screen.App)?.takeIf { it.me.id == account }
                    ?.copy(files = restored) ?: screen
            }
            loadFolder(space, target, quiet = restored != null)
        }
    }

    fun refreshIdentity(quiet: Boolean = false) {
        val app = _screen.value as? Screen.App ?: return
        val account = app.me ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val fresh = api.me()
                if (fresh.id != account.id) return@launch
                val live = _screen.value as? Screen.App ?: return@launch
                if (live.me?.id != fresh.id) return@launch
                if (fresh.access != account.access) {
                    // Access changed: drop cached folder listings and
                    // re-register cloud files for this account.
                    folderWorkspaces.clear()
                    com.talvanex.familycloud.files.CloudFiles.signedIn(getApplication(), api, fresh)
                }
                // Published from the main thread: a collector may resume on the thread that updates the
                // screen (a test's does), and the frame it then composes must not run on this one.
                withContext(Dispatchers.Main) {
                    _screen.update { screen ->
                        (screen as? Screen.App)?.takeIf { it.me.id == fresh.id }?.copy(me = fresh) ?: screen
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { if (!quiet) _errors.emit(userMessage(e)) }
        }
    }

    // Frame chrome the snackbar keeps clear of; null while no such bar or navigation is shown.
    var persistentChromeRes: Int? = null
    var navigationRes: Int? = null

    /** Whether the last move went forward, so the card flip turns the matching way. */
    var navigatingForward: Boolean = true
        private set

    /** Opens a destination the account may use; a later one in the list counts as forward. */
    fun navigate(destination: Destination) {
        val s = _screen.value as? Screen.App ?: return
        if (!allowed(destination, s.me.isAdmin, s.me.access)) return
        navigatingForward = destination.ordinal >= s.destination.ordinal
        _screen.value = s.copy(destination = destination, sheet = null)
    }

    /** Changes this account's password; the caller decides what follows. */
    suspend fun changePassword(current: String, new: String): Result<FamilyCloudApi.Ok> =
        runCatching { offMain { api.changePassword(current, new) } }

    fun setTab(tab: Tab) {
        val s = _screen.value as? Screen.App ?: return
        _screen.value = s.copy(tab = tab, sheet = null)
    }

    fun open(entry: FileEntry) {
        val s = _screen.value as? Screen.App ?: return
        if (entry.isDir) {
            val newPath = if (s.files.path.isEmpty()) entry.name
                          else "${s.files.path}/${entry.name}"
            viewModelScope.launch(Dispatchers.IO) { loadFolder(s.files.space, newPath) }
        } else {
            _screen.value = s.copy(sheet = entry)
        }
    }

    fun closeSheet() {
        val s = _screen.value as? Screen.App ?: return
        _screen.value = s.copy(sheet = null)
    }

    /** Returns true if consumed (so back navigation stops here). */
    fun up(): Boolean {
        val s = _screen.value as? Screen.App ?: return false
        if (s.sheet != null) { closeSheet(); return true }
        if (s.files.path.isEmpty()) return false
        val parent = s.files.path.substringBeforeLast('/', "")
        viewModelScope.launch(Dispatchers.IO) { loadFolder(s.files.space, parent) }
        return true
    }

    fun retry(quiet: Boolean = false) {
        val s = _screen.value as? Screen.App ?: return
        viewModelScope.launch(Dispatchers.IO) {
            loadFolder(s.files.space, s.files.path, quiet)
        }
    }

    /** Start a real download through the OS DownloadManager. */
    fun download(entry: FileEntry) {
        val s = _screen.value as? Screen.App ?: return
        val fullPath = if (s.files.path.isEmpty()) entry.name
                       else "${s.files.path}/${entry.name}"
        val url = "/api/files/download?space=${Uri.encode(s.files.space)}" +
            "&path=${Uri.encode(fullPath)}&download=1"
        val ext = entry.name.substringAfterLast('.', "").lowercase()
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        if (downloadToPhone(url, entry.name, mime)) closeSheet()
    }

    /** Downloads an audiobook's ebook file to the phone. */
    fun downloadEbook(id: String, name: String, mime: String) {
        downloadToPhone(
            "/api/audio/books/items/${Uri.encode(id)}/ebook",
            name,
            mime,
        )
    }

    /** Save an album to the phone's music in the background. */
    fun saveMusicAlbum(album: JsonElement) {
        if (_screen.value !is Screen.App) return
        val albumId = str(album, "id")
        val total = rows(album, "tracks").size
        if (albumId.isBlank() || total == 0 || albumSaveJobs[albumId]?.isActive == true) return
        val token = api.sessionToken() ?: return
        val url = mediaUrl(api, "/api/audio/music/items/${Uri.encode(albumId)}/tracks/")
        val initial = AlbumSaveProgress(total)
        _albumSaves.update { it + (albumId to initial) }
        albumSaveJobs[albumId] = viewModelScope.launch(Dispatchers.IO) {
            try {
                saveAlbumToMusic(getApplication(), album, url, token) { progress ->
                    ensureActive()
                    _albumSaves.update { it + (albumId to progress) }
                }
            } catch (e: RuntimeException) {
                // Unexpected platform failure: stop showing the save as
                // running. Cancellation still propagates.
                if (e is CancellationException) throw e
                _albumSaves.update {
                    val latest = it[albumId] ?: initial
                    it + (albumId to latest.copy(running = false))
                }
            }
        }
    }

    private fun clearAlbumSaves() {
        albumSaveJobs.values.forEach { it.cancel() }
        albumSaveJobs.clear()
        _albumSaves.value = emptyMap()
    }

    internal fun downloadToPhone(path: String, name: String, mime: String): Boolean {
        val token = api.sessionToken() ?: run {
            viewModelScope.launch { _errors.emit("You're not signed in. Sign in and try again.") }
            return false
        }
        val url = mediaUrl(api, path)
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Cookie", "session=$token")
            .setMimeType(mime)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        val dm = getApplication<Application>()
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        try { dm.enqueue(request) } catch (e: RuntimeException) {
            viewModelScope.launch {
                _errors.emit(e.message ?: fc(getApplication(), "network_error"))
            }
            return false
        }
        viewModelScope.launch { _errors.emit("Downloading $name. Watch the notification.") }
        return true
    }

    /** The import screen's collection kind ("music" or "series") and its auto-fetch choice, kept while the app runs. */
    var importKind by mutableStateOf("")
    var importAutoFetch by mutableStateOf(false)

    /** Imports picked audio into Music or Books: files already in the cloud go by their place, the rest upload into the folder the server answers. */
    internal suspend fun importAudio(kind: String, requestId: String, title: String, files: List<AudioImportFile>, autoFetch: Boolean) {
        val remote = files.mapNotNull { it.remote }.map { mapOf("space" to it.space, "path" to it.path) }
        val result = offMain { api.requestJson("POST", "/api/audio/$kind/import", jb("requestId" to requestId, "title" to title.trim(), "autoFetch" to autoFetch, "files" to remote)) }
        val uploads = files.filter { it.remote == null }.map { it.uri }
        if (uploads.isNotEmpty()) enqueueUploads(uploads, "home", str(result, "path"))
    }

    /** Queue uploads into the current folder, or into the given space and path. */
    fun enqueueUploads(uris: List<Uri>, spaceOverride: String? = null, destOverride: String? = null) {
        val s = _screen.value as? Screen.App ?: return
        val space = spaceOverride ?: s.files.space
        val dest = destOverride ?: s.files.path
        viewModelScope.launch(Dispatchers.IO) { enqueueUploadsTask(uris, space, dest) }
    }

    internal fun nameAndSize(uri: Uri): Pair<String, Long>? =
        getApplication<Application>().contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return null
            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val si = c.getColumnIndex(OpenableColumns.SIZE)
            if (ni < 0) return null
            val name = c.getString(ni)
            if (si < 0 || c.isNull(si)) return null
            name to c.getLong(si)
        }

    fun retryTransfer(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            transferDao.requeue(id)
            com.talvanex.familycloud.data.TransferWorker.kick(getApplication(), true)
        }
    }

    fun toggleActivity(show: Boolean) {
        val s = _screen.value as? Screen.App ?: return
        _screen.value = s.copy(showActivity = show)
    }

    val httpClient: OkHttpClient get() = api.http

    /** Thumbnail URL for a gallery item. */
    fun thumbUrl(id: String) = api.thumbUrl(id)

    /** Preview URL for a gallery item. */
    fun previewUrl(id: String) = api.previewUrl(id)

    fun loadPhotos(more: Boolean = false) {
        val s = _screen.value as? Screen.App ?: return
        val photos = s.photos
        if (photos.loading) return
        if (photos.loaded && !more) return
        if (more && photos.nextCursor == null) return
        _screen.value = s.copy(photos = photos.copy(loading = true, error = null))
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val page = api.gallery(if (more) photos.nextCursor else null)
                val cur = _screen.value as? Screen.App ?: return@launch
                _screen.value = cur.copy(photos = cur.photos.copy(
                    items = if (more) cur.photos.items + page.items else page.items,
                    nextCursor = page.nextCursor,
                    loading = false, loaded = true,
                ))
            } catch (e: Exception) {
                val cur = _screen.value as? Screen.App ?: return@launch
                _screen.value = cur.copy(photos = cur.photos.copy(
                    loading = false, loaded = true, error = userMessage(e),
                ))
                _errors.emit(userMessage(e))
            }
        }
    }

    /** Poll the pending (still-processing) photos; promote the ready
     * ones in place. */
    fun pollPending(onReady: (Set<String>) -> Unit) {
        val s = _screen.value as? Screen.App ?: return
        val pending = s.photos.items.filter { it.thumb == "pending" }.map { it.id }.take(200)
        if (pending.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val statuses = api.galleryPoll(pending).statuses
                val ready = statuses.filterValues { it == "ready" }.keys
                if (ready.isEmpty()) return@launch
                val cur = _screen.value as? Screen.App ?: return@launch
                _screen.value = cur.copy(photos = cur.photos.copy(items =
                    cur.photos.items.map { if (it.id in ready) it.copy(thumb = "ready") else it }
                ))
                onReady(ready)
            } catch (_: Exception) {
                // A failed poll is not fatal.
            }
        }
    }

    fun openViewer(index: Int) {
        val s = _screen.value as? Screen.App ?: return
        _screen.value = s.copy(photos = s.photos.copy(viewerIndex = index))
    }

    /** Would a back press be consumed on this screen? */
    fun backConsumable(s: Screen.App): Boolean =
        s.showActivity || s.sheet != null ||
            (s.tab == Tab.PHOTOS && s.photos.viewerIndex >= 0) ||
            (s.tab == Tab.FILES && s.files.path.isNotEmpty()) ||
            s.tab == Tab.YOU

    /** Handle one back press: close the topmost layer. Called by android back. */
    fun backPressed() {
        val s = _screen.value as? Screen.App ?: return
        when {
            s.showActivity -> toggleActivity(false)
            s.sheet != null -> closeSheet()
            s.tab == Tab.PHOTOS && s.photos.viewerIndex >= 0 -> _screen.update {
                if (it is Screen.App) it.copy(photos = it.photos.copy(viewerIndex = -1)) else it
            }
            s.tab == Tab.FILES && s.files.path.isNotEmpty() -> up()
            s.tab == Tab.YOU -> setTab(Tab.HOME)
            else -> { /* home: no-op */ }
        }
    }

    /** Save a gallery photo into My Files. */
    fun savePhotoToFiles(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                api.gallerySave(id, "home")
                _errors.emit("Saved to My Files.")
            } catch (e: Exception) { _errors.emit(userMessage(e)) }
        }
    }

    private fun fullPath(entry: FileEntry): String {
        val s = _screen.value as? Screen.App ?: return entry.name
        return if (s.files.path.isEmpty()) entry.name else "${s.files.path}/${entry.name}"
    }

    fun renameEntry(entry: FileEntry, newName: String) =
        fileOp("Renamed.") { api.rename(it.files.space, fullPath(entry), newName.trim()) }

    fun deleteEntry(entry: FileEntry) =
        fileOp("Moved to the server's trash.") { api.delete(it.files.space, fullPath(entry)) }

    fun moveEntry(entry: FileEntry, toSpace: String, toPath: String) =
        fileOp("Moved.") {
            api.move(it.files.space, fullPath(entry), toSpace, toPath)
        }

    fun createFolder(name: String) =
        fileOp("Folder created.") { api.newFolder(it.files.space, it.files.path, name.trim()) }

    /** Runs a mutation, then refreshes the current listing whether it
     * succeeded or failed: a failed op may still have changed the folder. */
    private fun fileOp(doneCopy: String, op: (Screen.App) -> Any?) {
        val s = _screen.value as? Screen.App ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                op(s)
                _errors.emit(doneCopy)
                loadFolder(s.files.space, s.files.path, quiet = true)
            } catch (e: Exception) {
                if (e is ApiException && e.signedOut) sessionExpired()
                else {
                    _errors.emit(userMessage(e))
                    loadFolder(s.files.space, s.files.path, quiet = true)
                }
            }
        }
    }

    /** Folders in any space -> the move sheet's drill-in picker. */
    suspend fun foldersAt(space: String, path: String) =
        try { api.list(space, path).entries.filter { it.isDir } } catch (_: Exception) { emptyList() }

    /** A 401 means the session is gone: one clean path back to sign-in. */
    private fun sessionExpired() {
        lockHiddenPhotos()
        clearAlbumSaves()
        // A request's thread may get here, and a WebView is only touched on the main thread.
        viewModelScope.launch { clearVideoWorkspace() }
        fileLoads.incrementAndGet()
        _screen.value = Screen.Auth(prefs.getString("lastUser", null), null)
        // Stop playback and clean up the session off the main thread.
        expiryWork = viewModelScope.launch {
            PlayerHub.stop(); offMain { sessionExpiredCleanup() }
            _errors.emit(getApplication<Application>().getString(R.string.fa_session_reconnect))
        }
    }

    fun signOut() {
        lockHiddenPhotos()
        clearAlbumSaves()
        clearVideoWorkspace()
        clearFileNavigation(); folderWorkspaces.clear(); photoWorkspaces.clear(); photoDateWorkspaces.clear(); lastPhotoCollection.clear(); verifiedCloudCopies.value = emptyMap(); returnPhotoId = null; fileLoads.incrementAndGet()
        _screen.value = Screen.Splash
        viewModelScope.launch {
            PlayerHub.stop()
            WebStorage.getInstance().deleteAllData()
            suspendCancellableCoroutine<Unit> { cont ->
                CookieManager.getInstance().removeAllCookies {
                    if (cont.isActive) cont.resume(Unit)
                }
            }
            CookieManager.getInstance().flush()
            // Remaining session cleanup runs off the main thread.
            offMain { signOutCleanup() }
        }
    }

    // ---- File helpers exposed to the composable ----

    fun describe(entry: FileEntry): String =
        "${formatSize(entry.size)} · ${
            DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(entry.mtime.toLong()))
        }"

    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0; var i = 0
        while (value >= 1024 && i < units.lastIndex) { value /= 1024; i++ }
        return if (value < 10) "%.1f %s".format(value, units[i])
               else "${value.toInt()} ${units[i]}"
    }

    private val folderHistory = mutableMapOf<String, FolderHistory>()

    internal suspend fun loadFolder(
        space: String,
        path: String,
        quiet: Boolean = false,
        recordHistory: Boolean = true,
    ) {
        val current = _screen.value as? Screen.App ?: return
        if (recordHistory) {
            synchronized(folderHistory) {
                val state = folderHistory.getOrPut(space) {
                    FolderHistory(mutableListOf(if (current.files.space == space) current.files.path else ""))
                }
                if (state.paths[state.index] != path) {
                    while (state.paths.lastIndex > state.index) state.paths.removeAt(state.paths.lastIndex)
                    state.paths.add(path)
                    state.index = state.paths.lastIndex
                }
            }
        }
        if (!current.files.loading) folderWorkspaces["${current.me.id}:${current.files.space}"] = current.files
        val load = fileLoads.incrementAndGet()
        _screen.update {
            val app = it as? Screen.App ?: return@update it
            app.copy(
                files = if (quiet && app.files.space == space && app.files.path == path) app.files
                else FilesState(space, path, loading = true),
            )
        }
        try {
            val listing = api.list(space, path)
            if (load != fileLoads.get()) return
            val live = _screen.value as? Screen.App ?: return
            if ((live as? Screen.App)?.me?.id != current.me.id) return
            folderWorkspaces["${current.me.id}:$space"] = FilesState(space, path, listing.entries, loading = false)
            _screen.update {
                val app = it as? Screen.App ?: return@update it
                // A superseded load must not overwrite the current listing.
                if (app.me.id != current.me.id || load != fileLoads.get()) {
                    it
                } else {
                    app.copy(
                        files = FilesState(space, path, listing.entries, loading = false),
                        conn = Conn.ONLINE,
                    )
                }
            }
        } catch (e: Exception) {
            // Identity and request generation guard asynchronous file results.
            if (load != fileLoads.get()) return
            val live = _screen.value as? Screen.App ?: return
            if ((live as? Screen.App)?.me?.id != current.me.id) return
            val app = _screen.value as? Screen.App ?: return
            // A 401 mid-list also lands at sign-in.
            val signedOut = e is ApiException && e.signedOut
            if (signedOut) sessionExpired() else _screen.value = app.copy(
                files = FilesState(space, path, loading = false, error = userMessage(e)),
                // A 401 proves the server answered; only a physical
                // network failure is the offline state.
                conn = if (e is ApiException) Conn.ONLINE else Conn.NASDOWN,
            )
            _errors.emit(userMessage(e))
        }
    }

    internal fun userMessage(e: Exception): String =
        if (e is ApiException) e.message ?: "Something went wrong."
        else "Couldn't connect to your NAS. Nothing has been lost. Try again when the connection is back."

    /** The same message, in the form the file tasks (fileOpTask, pasteFilesTask) ask for it. */
    @JvmName("exceptionUserMessage") internal fun Exception.userMessage(): String = userMessage(this)
}
