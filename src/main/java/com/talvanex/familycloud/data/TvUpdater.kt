/*
 * Checks a server for a newer build of the app, downloads and verifies its APK, and hands it to
 * the platform package installer, reporting each step as a TvUpdateState phase in a state flow. At
 * startup it either restores a verified download left on disk or runs a version check. primary and
 * start drive download and verification, and install commits a PackageInstaller session. Installer
 * results arrive through UpdateInstallEvents and move the phase to confirm, current or back to
 * ready. The operation field allows only one check or download job at a time, and the lifecycle
 * calls decide when a confirmation screen or an install may be shown.
 */
package com.talvanex.familycloud.data

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvanex.familycloud.core.AppRelease
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.Request

/**
 * Phases are plain strings: checking, available, current, downloading, verifying, ready,
 * permission, installing, confirm, cancelling and error.
 */
class TvUpdater(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(TvUpdateState())
    val state: MutableStateFlow<TvUpdateState> get() = _state

    private val api = TransferWorker.buildApi(app)
    /**
     * Redirects are not followed, so a 3xx answer is not successful and fails the check or
     * download with IOException.
     */
    private val http = api.http.newBuilder().cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false).followSslRedirects(false).build()

    internal val dir = File(app.filesDir, "app-updates").also { it.mkdirs() }
    /**
     * Holds only a file that has passed verify, because download renames the part file here only
     * after checking it.
     */
    internal val apk = File(dir, "ready.apk")
    /**
     * Written after the apk; start treats the download as present only when both files exist.
     */
    internal val metadata = File(dir, "release.json")
    private val prefs = app.getSharedPreferences("tv-updates", Context.MODE_PRIVATE)
    /**
     * 128 × 2^20 = 134,217,728 bytes, the cap on the advertised length, on the bytes actually
     * read, and on any file verify accepts.
     */
    private val maximumBytes = 128L shl 20

    /**
     * Installer intent asking the user to confirm; kept until it is shown or until the app resumes
     * without it.
     */
    private var confirmation: Intent? = null
    /**
     * Set only by primary and cleared on cancel or install failure; start installs automatically
     * only while it is true.
     */
    private var installWhenReady = false
    private var foreground = false
    /**
     * Weak, so the ViewModel does not keep a finished Activity alive.
     */
    private var activity = WeakReference<Activity>(null)
    /**
     * The single check or download job; check and start return early while it is active.
     */
    private var operation: Job? = null
    /**
     * Volatile because download writes it on an IO thread while cancel reads it from the caller's
     * thread.
     */
    @Volatile private var downloadCall: Call? = null
    private var lastCheck = 0L
    private var screenVisible = false

    init {
        // Stored in operation so check or start calls made during this startup work are ignored
        // until it ends.
        operation = viewModelScope.launch {
            // Reuse a previously downloaded update if it still verifies; otherwise discard it.
            val ready = withContext(Dispatchers.IO) {
                // A partial file comes from an interrupted download that is never resumed, so it
                // is removed first.
                File(dir, "download.part").delete()
                runCatching {
                    val release = AppRelease.parse(metadata.readText())
                    // A stored release whose versionCode is not above 92 fails here and takes the
                    // discard path below.
                    require(release.versionCode > 92)
                    verify(apk, release)
                    release
                }.getOrElse {
                    apk.delete()
                    metadata.delete()
                    null
                }
            }
            // The fallback check runs inside the same startup job, so the throttle and the
            // single-job rule both apply.
            if (ready != null) _state.value = TvUpdateState("ready", ready) else fetchLatest()
        }
        viewModelScope.launch {
            UpdateInstallEvents.event.collect { event ->
                if (event == null) return@collect
                when (event.status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        confirmation = event.confirmation
                        _state.value = _state.value.copy(phase = "confirm")
                        // Shows the prompt only while foreground and visible; otherwise the phase
                        // stays confirm with the intent kept.
                        showConfirmation()
                    }
                    PackageInstaller.STATUS_SUCCESS -> {
                        clearReady()
                        _state.value = TvUpdateState("current")
                    }
                    else -> {
                        // Every other status keeps the verified apk, so the phase returns to
                        // ready; an aborted session gets the cancelled message and any other
                        // status the general error.
                        confirmation = null
                        installWhenReady = false
                        _state.value = _state.value.copy(
                            phase = "ready",
                            error = if (event.status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                                "tv_update_install_cancelled"
                            } else {
                                "tv_update_install_error"
                            },
                        )
                    }
                }
                // Cleared so the same event is not handled a second time.
                UpdateInstallEvents.event.value = null
            }
        }
    }

    /**
     * Order matters: first resume a start that was waiting on install permission once it has been
     * granted, then treat a return to the app during confirm as the prompt being gone, and only
     * otherwise run a throttled check.
     */
    fun onForeground(owner: Activity) {
        activity = WeakReference(owner)
        foreground = true
        if (
            _state.value.phase == "permission" &&
            owner.packageManager.canRequestPackageInstalls() &&
            installWhenReady
        ) {
            // start checks the permission again and then runs download, verification and install.
            start(owner)
            return
        }
        if (confirmation != null && _state.value.phase == "confirm") {
            _state.value = _state.value.copy(phase = "ready")
            confirmation = null
            return
        }
        // check does nothing while a download is ready or an install is under way.
        check()
    }

    fun onBackground() {
        foreground = false
    }

    fun setScreenVisible(visible: Boolean) {
        screenVisible = visible
        // A screen becoming visible while confirm is pending is handled as on resume: the intent
        // is dropped so the user can press install again.
        if (visible && _state.value.phase == "confirm" && confirmation != null) {
            confirmation = null
            _state.value = _state.value.copy(phase = "ready")
        }
    }

    /**
     * Skips while a job runs, in the ready, permission, installing and confirm phases and, unless
     * forced, within 60,000 ms of the last check: a check at t+59,999 ms does nothing, one at
     * t+60,000 ms runs.
     */
    fun check(force: Boolean = false) {
        if (operation?.isActive == true) return
        if (
            _state.value.phase in setOf("ready", "permission", "installing", "confirm") ||
            (!force && System.currentTimeMillis() - lastCheck < 60_000)
        ) return
        operation = viewModelScope.launch { fetchLatest() }
    }

    private suspend fun fetchLatest() {
        _state.value = _state.value.copy(phase = "checking", error = null)
        // Stamped before the request, so a failed check still counts toward the throttle.
        lastCheck = System.currentTimeMillis()
        try {
            val release = withContext(Dispatchers.IO) {
                http.newCall(
                    Request.Builder()
                        .url("${api.baseUrl}/app/version.json")
                        .header("Cache-Control", "no-cache")
                        .build(),
                ).execute().use { response ->
                    if (!response.isSuccessful) throw IOException()
                    val body = response.body ?: throw IOException()
                    AppRelease.parse(
                        body.byteStream().use { stream ->
                            val output = ByteArrayOutputStream()
                            // The body is read in 4,096-byte chunks and fails as soon as the
                            // running total would pass 32,768 bytes; a 32,768-byte body passes and
                            // one of 32,769 bytes fails.
                            val buffer = ByteArray(4_096)
                            while (true) {
                                val bytes = stream.read(buffer)
                                if (bytes < 0) break
                                if (output.size() + bytes > (32_768)) throw IOException()
                                output.write(buffer, 0, bytes)
                            }
                            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                            String(output.toByteArray())
                        },
                    )
                }
            }
            // Only a versionCode above 92 counts as available; an equal or lower one is current.
            _state.value = if (release.versionCode > 92) {
                TvUpdateState("available", release)
            } else {
                TvUpdateState("current")
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled job ends as cancelled instead of showing a check error.
            throw e
        } catch (e: Exception) {
            // HTTP status, size cap and parse failures all land here; copy keeps any release
            // already known.
            _state.value = _state.value.copy(
                phase = "error",
                error = "tv_update_check_error",
                retry = "check",
            )
        }
    }

    /**
     * A failed check or an unknown release both lead to a forced check. With a release known, for
     * example after a download error whose retry is download, it marks the install as wanted and
     * goes to start.
     */
    fun primary(owner: Activity) {
        if (_state.value.phase == "error" && _state.value.retry == "check") {
            check(force = true)
        } else if (_state.value.release == null) {
            check(force = true)
        } else {
            installWhenReady = true
            start(owner)
        }
    }

    private fun start(owner: Activity) {
        if (operation?.isActive == true) return
        // Without install permission the phase becomes permission and this package's
        // unknown-sources settings screen opens; onForeground resumes from here after the user
        // grants it.
        if (!owner.packageManager.canRequestPackageInstalls()) {
            _state.value = _state.value.copy(phase = "permission", error = null)
            try {
                owner.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${owner.packageName}"),
                    ),
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "tv_update_permission_error")
            }
            return
        }
        val release = _state.value.release ?: return
        operation = viewModelScope.launch {
            try {
                // The download is skipped when both files exist, but the apk is verified again
                // either way.
                if (!apk.exists() || !metadata.exists()) {
                    _state.value = TvUpdateState("downloading", release)
                    withContext(Dispatchers.IO) { download(release) }
                }
                _state.value = _state.value.copy(phase = "verifying")
                withContext(Dispatchers.IO) { verify(apk, release) }
                _state.value = _state.value.copy(phase = "ready", error = null)
                // Otherwise the phase stays ready and a later primary call verifies again and
                // installs.
                if (foreground && screenVisible && installWhenReady) install(release)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If cancel aborted the HTTP call, the resulting IOException arrives here; this
                // rethrows the cancellation so cancel's own state update is not replaced by an
                // error.
                currentCoroutineContext().ensureActive()
                // An invalid update deletes the files and asks for a fresh check; other failures
                // keep them and offer a download retry.
                val invalid = e is InvalidUpdate
                if (invalid) clearReady()
                _state.value = _state.value.copy(
                    phase = "error",
                    error = if (invalid) "tv_update_invalid" else "tv_update_download_error",
                    retry = if (invalid) "check" else "download",
                )
            }
        }
    }

    private suspend fun download(release: AppRelease) {
        val part = File(dir, "download.part")
        try {
            val call = http.newCall(Request.Builder().url(api.baseUrl + release.apkPath).build())
            // Stored so cancel can abort a blocking read, which ensureActive between reads cannot
            // interrupt.
            downloadCall = call
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException()
                val body = response.body ?: throw IOException()
                // OkHttp reports -1 when the length is unknown, which passes the size check and
                // skips the exact-length check below.
                val total = body.contentLength()
                if (total > maximumBytes) throw InvalidUpdate()
                var done = 0L
                var lastReport = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            // Checked before every read, so cancellation stops the loop between
                            // chunks.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            done += read
                            if (done > maximumBytes) throw InvalidUpdate()
                            output.write(buffer, 0, read)
                            // With full 65,536-byte reads, progress is published every fifth chunk
                            // (327,680 − 0 > 262,144 but 262,144 is not), and also at the final
                            // byte when the length is known.
                            if (done - lastReport > 262_144 || done == total) {
                                _state.value = _state.value.copy(done = done, total = total)
                                lastReport = done
                            }
                        }
                    }
                }
                // A known length must match exactly, so a short or truncated body is rejected.
                if (total >= 0 && done != total) throw IOException()
                _state.value = _state.value.copy(phase = "verifying", done = done, total = total)
            }
            // The part file is verified before the rename, so apk never holds an unchecked file.
            verify(part, release)
            if (!part.renameTo(apk)) throw IOException()
            metadata.writeText(Json.encodeToString(AppRelease.serializer(), release))
        } finally {
            // Runs on success as well; after a rename the part path no longer exists, and after a
            // failure the partial file is discarded.
            downloadCall = null
            part.delete()
        }
    }

    /**
     * Throws InvalidUpdate unless the file is non-empty, within the cap, matches the advertised
     * SHA-256, parses as a package with the release's name, version name and version code above
     * 92, and carries exactly the installed app's set of signers.
     */
    private fun verify(file: File, release: AppRelease) {
        if (!file.isFile || file.length() == 0L || file.length() > maximumBytes) {
            throw InvalidUpdate()
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces 64 lowercase hex digits, two per byte, compared exactly with release.sha256.
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) {
            throw InvalidUpdate()
        }
        val packages = getApplication<Application>().packageManager
        // API 28 and later use the signing-certificate flag; older versions fall back to the
        // deprecated signature flag.
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val downloaded = packages.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw InvalidUpdate()
        val current = packages.getPackageInfo("com.talvanex.familycloud", flags)
        val downloadedCode =
            if (Build.VERSION.SDK_INT >= 28) downloaded.longVersionCode
            else @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        // The archive must be this app, match the advertised release and be newer than the installed build.
        if (
            downloaded.packageName != "com.talvanex.familycloud" ||
            downloaded.versionName != release.versionName ||
            downloadedCode != release.versionCode.toLong() ||
            downloadedCode <= 92L
        ) throw InvalidUpdate()
        // An empty set is rejected, so two missing signer lists cannot count as a match.
        val downloadedSigners = signatureSet(downloaded)
        if (
            downloadedSigners.isEmpty() ||
            downloadedSigners != signatureSet(current)
        ) throw InvalidUpdate()
    }

    /**
     * Reads the APK content signers on API 28 and later and the deprecated signatures before that,
     * as char strings; a missing list yields an empty set.
     */
    private fun signatureSet(info: PackageInfo): Set<String> {
        val signers = when {
            Build.VERSION.SDK_INT >= 28 -> info.signingInfo?.apkContentsSigners
            else -> @Suppress("DEPRECATION") info.signatures
        } ?: return emptySet()
        return signers.map(Signature::toCharsString).toSet()
    }

    private suspend fun install(release: AppRelease) {
        _state.value = _state.value.copy(phase = "installing")
        try {
            withContext(Dispatchers.IO) {
                val application = getApplication<Application>()
                val installer = application.packageManager.packageInstaller
                // Drop any session left over from an earlier attempt.
                val existing = prefs.getInt("session", -1)
                if (existing >= 0) {
                    runCatching { installer.abandonSession(existing) }
                }
                val sessionId = installer.createSession(
                    PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                    ).apply {
                        setAppPackageName(application.packageName)
                        setSize(apk.length())
                        if (Build.VERSION.SDK_INT >= 31) {
                            // On API 31 and later, explicit user action is always required, so the
                            // result arrives as STATUS_PENDING_USER_ACTION with a confirmation
                            // intent.
                            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                        }
                    },
                )
                // commit writes synchronously, so the id is stored before any data goes into the
                // session; if storing fails, the session is abandoned.
                if (!prefs.edit().putInt("session", sessionId).commit()) {
                    installer.abandonSession(sessionId)
                    throw IOException()
                }
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        apk.inputStream().use { input -> input.copyTo(output) }
                        // fsync flushes the written bytes to storage before the stream closes and
                        // the session is committed.
                        session.fsync(output)
                    }
                    // The request code is the session id, so each session gets its own
                    // PendingIntent.
                    val callback = Intent(application, TvUpdateInstallReceiver::class.java)
                        .setAction("${application.packageName}.TV_UPDATE")
                    session.commit(
                        PendingIntent.getBroadcast(
                            application,
                            sessionId,
                            callback,
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                if (Build.VERSION.SDK_INT >= 31) {
                                    // The installer adds status extras to the broadcast, so on API
                                    // 31 and later the PendingIntent is explicitly mutable.
                                    PendingIntent.FLAG_MUTABLE
                                } else {
                                    0
                                },
                        ).intentSender,
                    )
                }
            }
        } catch (e: Exception) {
            // The verified apk is kept, so the user can try again from ready.
            _state.value = _state.value.copy(phase = "ready", error = "tv_update_install_error")
        }
    }

    private fun showConfirmation() {
        // Without a live, foreground, visible screen, the intent is kept for a later call.
        val owner = activity.get() ?: return
        if (!foreground || !screenVisible) return
        try {
            confirmation?.let(owner::startActivity)
        } catch (e: Exception) {
            confirmation = null
            _state.value = _state.value.copy(phase = "ready", error = "tv_update_install_error")
        }
    }

    fun cancel() {
        // Only a download or verification can be cancelled; other phases ignore the call.
        if (_state.value.phase !in setOf("downloading", "verifying")) return
        installWhenReady = false
        val active = operation
        active?.cancel()
        downloadCall?.cancel()
        _state.value = _state.value.copy(phase = "cancelling")
        viewModelScope.launch {
            // Waits for the job to finish so its final state write happens before this reset; the
            // release is kept by copy, and -1 marks the length as unknown again.
            active?.join()
            _state.value = _state.value.copy(
                phase = "available",
                done = 0L,
                total = -1L,
                error = "tv_update_cancelled",
            )
        }
    }

    private fun clearReady() {
        apk.delete()
        metadata.delete()
    }

    /**
     * Subclasses IOException so it passes through the same catch blocks, while start can tell it
     * apart and delete the files.
     */
    private class InvalidUpdate : IOException()
}
