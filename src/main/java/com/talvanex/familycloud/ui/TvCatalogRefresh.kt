/*
 * Reloads the catalog and watch progress in parallel on the IO dispatcher, publishing the library
 * first and the progress list after it. It then fetches entries for in-progress titles missing
 * from the library, caches them in the shared metadata map and appends them to the catalog.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.core.FamilyCloudApi

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonElement

internal class TvCatalogRefresh(
    private val metadata: ConcurrentHashMap<String, JsonElement>,
    private val catalog: MutableState<List<JsonElement>>,
    private val catalogAt: MutableLongState,
    private val api: FamilyCloudApi,
    private val libraryLoading: MutableState<Boolean>,
    private val states: MutableState<List<JsonElement>>,
) {
    suspend fun refresh(scope: CoroutineScope) {
        // A non-empty catalog loaded less than two minutes ago is only refreshed in the background
        val background = catalog.value.isNotEmpty() && System.currentTimeMillis() - catalogAt.longValue < 120_000L
        val libraryJob = scope.async(Dispatchers.IO) { loadTitles(background, api, catalog) }
        val progressJob = scope.async(Dispatchers.IO) { loadProgress(api) }
        val library = libraryJob.await()
        // Only full loads move the timestamp, so background refreshes never extend the two-minute
        // window.
        if (!background) catalogAt.longValue = System.currentTimeMillis()
        catalog.value = library
        // The library is shown and loading cleared before progress is awaited.
        libraryLoading.value = false
        states.value = progressJob.await()
        val known = library.map { it.str("id") }.toSet()
        val semaphore = Semaphore(4)
        // Titles in progress that are missing from the library listing
        val orphans = states.value.filter {
            it.num("positionSeconds") > 0 && !it.flag("watched") && it.str("id") !in known
        }.take(30)
        // All fetches share one four-permit semaphore; awaitAll rethrows the first failure.
        val fetched = orphans.map { scope.async(Dispatchers.IO) { fetchMediaItem(it, metadata, semaphore, api) } }.awaitAll()
        for (extra in fetched.filterNotNull()) metadata[extra.str("id")] = extra
        // Keep the metadata cache bounded
        while (metadata.size > 128) metadata.remove(metadata.keys.first())
        catalog.value = library + fetched.filterNotNull()
    }
}
