package com.talvanex.familycloud.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.text.HtmlCompat
import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.FamilyCloudApi
import java.io.File
import java.util.zip.ZipFile
import okhttp3.Request

// What FamDocumentViewer (FamPlayer.kt) shows a cloud file with: a local copy, PDF pages drawn by
// renderPage, and the text of an EPUB's first chapter.

/** PDF pages of a local copy; the copy is deleted once the viewer lets go of it. */
object DocumentPreview {
    /** Draws page [page] (clamped into range) and sets [count] to the page total. */
    suspend fun render(file: File, page: Int, count: MutableIntState): Bitmap = renderPage(file, count, mutableIntStateOf(page))

    fun release(file: File) { file.delete() }
}

/** Downloads [url] into [dir] under the file's own name, e.g. cache/documents/Report.pdf. */
fun prepareLocalFile(api: FamilyCloudApi, url: String, view: FileView, dir: File): File {
    val out = File(dir, "documents/${File(view.entry.name).name}").apply { parentFile?.mkdirs() }
    api.http.newCall(Request.Builder().url(mediaUrl(api, url)).build()).execute().use { response ->
        if (!response.isSuccessful) throw ApiException(response.code, response.message)
        response.body!!.byteStream().use { input -> out.outputStream().use { input.copyTo(it) } }
    }
    return out
}

/** The first document of an EPUB's reading order (its OPF spine), as stored bytes. */
fun extractEpubFirstDocument(file: File): ByteArray = ZipFile(file).use { zip ->
    fun text(name: String) = zip.getEntry(name)?.let { e -> zip.getInputStream(e).use { String(it.readBytes(), Charsets.UTF_8) } }
    val opf = Regex("full-path=\"([^\"]+)\"").find(text("META-INF/container.xml").orEmpty())?.groupValues?.get(1) ?: throw java.io.IOException("Not an EPUB")
    val package_ = text(opf).orEmpty()
    val first = Regex("<itemref[^>]*idref=\"([^\"]+)\"").find(package_)?.groupValues?.get(1)
    val href = Regex("<item\\b[^>]*>").findAll(package_).map { it.value }
        .firstOrNull { Regex("id=\"([^\"]+)\"").find(it)?.groupValues?.get(1) == first }
        ?.let { Regex("href=\"([^\"]+)\"").find(it)?.groupValues?.get(1) } ?: throw java.io.IOException("Not an EPUB")
    // Hrefs are relative to the OPF's folder, e.g. OEBPS/content.opf + ch1.xhtml → OEBPS/ch1.xhtml.
    val path = opf.substringBeforeLast('/', "").let { if (it.isEmpty()) href else "$it/$href" }
    zip.getInputStream(zip.getEntry(path) ?: throw java.io.IOException("Not an EPUB")).use { it.readBytes() }
}

/** Markup to plain text: tags dropped, entities decoded. */
fun decodeHtml(html: String): String = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
