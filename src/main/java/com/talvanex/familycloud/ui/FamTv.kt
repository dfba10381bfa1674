package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.TransferWorker
import com.talvanex.familycloud.data.TvUpdater
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.ConcurrentHashMap

/**
 * The TV app: the screen state FamTvContent reads and writes, and what moves it on. Each attempt
 * checks the session (none or a refused one: pairing; a failure: the error phase with its retry;
 * else the library); the library loads the catalogue and progress whenever it shows or refresh
 * moves, and again on each return to the app. A session the server ends goes back to pairing.
 */
@Composable
fun FamTv(updater: TvUpdater) {
    val context = LocalContext.current
    val api = remember { TransferWorker.buildApi(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val detailStates = rememberSaveableStateHolder()
    val playing = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("continue") }
    val lastOpened = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<String?>(null) }
    val snack = remember { SnackbarHostState() }
    val settings = remember { mutableStateOf(false) }
    val settingsReturn = remember { mutableStateOf(false) }
    val phase = remember { mutableStateOf("loading") }
    val disconnect = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    val failure = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val detailKeys = remember { mutableSetOf<String>() }
    val metadata = remember { ConcurrentHashMap<String, JsonElement>() }
    val states = remember { mutableStateOf<List<JsonElement>>(emptyList()) }
    val catalog = remember { mutableStateOf<List<JsonElement>>(emptyList()) }
    val opening = remember { mutableStateOf(false) }
    val openingJob = remember { mutableStateOf<Job?>(null) }
    val catalogAt = remember { mutableLongStateOf(0L) }
    val libraryLoading = remember { mutableStateOf(true) }
    val update = updater.state.collectAsState()
    fun problem(e: Exception) = if (e is ApiException) e.message.orEmpty() else fc(context, "tv_status_error")

    LaunchedEffect(attempt.intValue) {
        phase.value = "loading"
        phase.value = try {
            if (api.sessionToken() == null) "pair" else { offMain { api.requestJson("GET", "/api/me") }; "library" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is ApiException && e.signedOut) "pair" else { failure.value = problem(e); "error" }
        }
    }
    LaunchedEffect(phase.value, refresh.intValue) {
        if (phase.value != "library") return@LaunchedEffect
        failure.value = null
        libraryLoading.value = catalog.value.isEmpty()
        try {
            // Its own scope, so a failed request ends this load and not the screen.
            coroutineScope { TvCatalogRefresh(metadata, catalog, catalogAt, api, libraryLoading, states).refresh(this) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            libraryLoading.value = false
            failure.value = problem(e)
            // With nothing to show, the whole screen is the error and its retry.
            if (catalog.value.isEmpty()) phase.value = "error"
        }
    }
    LaunchedEffect(Unit) { PlayerHub.error.collect(TvErrorCollector(snack)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(api, lifecycle) {
        api.onUnauthorized = {
            scope.launch { resetFamTvState(api, metadata, detailKeys, catalog, detailStates, states, selected, playing, phase) }
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && phase.value == "library" && !playing.value) refresh.intValue = refresh.intValue + 1
        }
        lifecycle.addObserver(observer)
        FamTvDisposable(api, lifecycle, observer)
    }
    remember(updater, api) {
        FamTvContent(playing, updater, api, scope, detailStates, tab, lastOpened, selected, context, snack, settings, settingsReturn, phase, disconnect, attempt, failure, refresh, detailKeys, metadata, states, catalog, opening, openingJob, catalogAt, update, libraryLoading)
    }()
}

/** Signs this TV out of the server (FamTvSignOutLaunch) and returns to pairing. */
internal fun disconnectServer(
    scope: CoroutineScope,
    api: FamilyCloudApi,
    context: Context,
    metadata: ConcurrentHashMap<String, JsonElement>,
    detailKeys: MutableSet<String>,
    detailStates: SaveableStateHolder,
    selected: MutableState<String?>,
    playing: MutableState<Boolean>,
    catalog: MutableState<List<JsonElement>>,
    states: MutableState<List<JsonElement>>,
    disconnect: MutableState<Boolean>,
    settings: MutableState<Boolean>,
    settingsReturn: MutableState<Boolean>,
    phase: MutableState<String>,
) {
    scope.launch(block = FamTvSignOutLaunch(context, metadata, detailKeys, api, catalog, detailStates, states, selected, playing, disconnect, settings, settingsReturn, phase))
}

/** The sign-out as a coroutine body: TvSignOut with the same state. */
internal class FamTvSignOutLaunch(
    private val context: Context,
    private val metadata: ConcurrentHashMap<String, JsonElement>,
    private val detailKeys: MutableSet<String>,
    private val api: FamilyCloudApi,
    private val catalog: MutableState<List<JsonElement>>,
    private val detailStates: SaveableStateHolder,
    private val states: MutableState<List<JsonElement>>,
    private val selected: MutableState<String?>,
    private val playing: MutableState<Boolean>,
    private val disconnect: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val settingsReturn: MutableState<Boolean>,
    private val phase: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TvSignOut(context, metadata, detailKeys, api, catalog, detailStates, states, selected, playing, disconnect, settings, settingsReturn, phase).run()
    }
}

/** Leaves the player for the title it came from: playback stops and the library reloads. */
internal fun closePlayer(scope: CoroutineScope, playing: MutableState<Boolean>, api: FamilyCloudApi, refresh: MutableIntState) {
    PlayerHub.stop()
    playing.value = false
    refresh.intValue = refresh.intValue + 1
}
