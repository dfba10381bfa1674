/*
 * Exposes cloud files to other apps under a local account id, downloads them into a cache, and
 * wipes that state when the signed-in server or user changes. signedIn maps a server and user
 * identity to a random account id and stores the user's features in private preferences. clear
 * wipes those preferences, the shared HTTP client, URI grants and cached exports. Each document
 * access goes through check, which rejects documents from an earlier sign-in or a space the
 * features no longer grant. fetch looks up the entry, streams it into a temporary part file,
 * checks size and version again, then renames it into a cache folder keyed by version.
 */
package com.talvanex.familycloud.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.CloudDocument
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.core.Me
import com.talvanex.familycloud.data.EncryptedSessionStore
import com.talvanex.familycloud.data.TransferWorker
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import okhttp3.Request

object CloudFiles {
    /**
     * Built lazily by api and set back to null by clear, so the first call after a sign-out builds
     * a new client.
     */
    @Volatile private var client: FamilyCloudApi? = null

    private fun prefs(c: Context) = c.getSharedPreferences("cloud-file-access", Context.MODE_PRIVATE)

    /**
     * Hex SHA-256 of the UTF-8 bytes, which turns any path or version into a fixed-length folder
     * name.
     */
    private fun digest(s: String) = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun roots(c: Context) =
        DocumentsContract.buildRootsUri("${c.packageName}.documents")

    @Synchronized
    fun signedIn(c: Context, api: FamilyCloudApi, me: Me) {
        // NUL separators keep two different server, id and username triples from joining into the
        // same string.
        val id = "${api.baseUrl}\u0000${me.id}\u0000${me.username}"
        // A different server or user drops all cached state and gets a new account id.
        if (prefs(c).getString("identity", null) != id) {
            // clear wipes every preference, so it has to run before the new identity and account
            // id are written.
            clear(c)
            prefs(c).edit()
                .putString("identity", id)
                .putString("account", UUID.randomUUID().toString().replace("-", ""))
                .putString("name", me.name)
                .commit()
        }
        // Stored on every sign-in; a null access list removes the key, and spaces then allows
        // every space.
        prefs(c).edit().putStringSet("features", me.access?.toSet()).apply()
        // Tells document pickers to reload the roots after the account or features change.
        c.contentResolver.notifyChange(roots(c), null)
    }

    @Synchronized
    fun clear(c: Context) {
        prefs(c).edit().clear().commit()
        // Cancels in-flight calls and drops pooled connections so requests made for the old
        // session stop.
        client?.http?.dispatcher?.cancelAll()
        client?.http?.connectionPool?.evictAll()
        client = null
        listOf(".documents", ".exports").forEach {
            runCatching {
                // Failures are ignored so the rest of the cleanup still runs.
                c.revokeUriPermission(
                    Uri.parse("content://${c.packageName}$it"),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }
        File(c.cacheDir, "exports").deleteRecursively()
        IncomingFiles.clear(c)
        c.contentResolver.notifyChange(roots(c), null)
    }

    /**
     * Returns null without a stored session, even if an account id is still in the preferences.
     */
    fun account(c: Context): String? =
        if (EncryptedSessionStore(c).read() == null) null
        else prefs(c).getString("account", null)

    fun name(c: Context): String = prefs(c).getString("name", "") ?: ""

    fun ref(c: Context, space: String, path: String): CloudDocument {
        val a = account(c) ?: throw FileNotFoundException(c.getString(R.string.fa_file_signed_out))
        return CloudDocument(a, space, path)
    }

    /**
     * Shares the object lock with signedIn and clear, so block never overlaps an account change.
     */
    @Synchronized fun <T> withAccount(c: Context, doc: CloudDocument, block: () -> T): T {
        check(c, doc)
        return block()
    }

    /**
     * Example: features {"files"} gives ["home"], {"family"} gives ["family"], and no stored set
     * gives both.
     */
    fun spaces(c: Context): List<String> {
        val access = prefs(c).getStringSet("features", null)
        // The "home" space is granted by the "files" feature.
        return listOf("home", "family").filter { space ->
            access == null || (("files".takeIf { space == "home" } ?: space) in access)
        }
    }

    fun check(c: Context, doc: CloudDocument) {
        if (account(c) != doc.account) {
            throw FileNotFoundException(c.getString(R.string.fa_file_signed_out))
        }
        // Spaces other than these two are checked only against the account.
        if (doc.space in listOf("home", "family") && doc.space !in spaces(c)) {
            throw FileNotFoundException(c.getString(R.string.fa_file_unavailable))
        }
    }

    @Synchronized fun api(c: Context): FamilyCloudApi =
        client ?: TransferWorker.buildApi(c.applicationContext).also { client = it }

    fun entry(c: Context, doc: CloudDocument): FileEntry {
        check(c, doc)
        // "a/b/c.txt" gives parent "a/b" and name "c.txt"; "c.txt" gives parent "" and the same
        // name.
        val parent = doc.path.substringBeforeLast('/', "")
        val name = doc.path.substringAfterLast('/')
        val found = api(c).list(doc.space, parent).entries.firstOrNull { it.name == name }
        // Checks again because the account may change while the listing request runs.
        return found?.also { check(c, doc) } ?: throw FileNotFoundException(
            c.getString(R.string.fa_file_unavailable)
        )
    }

    fun fetch(
        c: Context, doc: CloudDocument, signal: CancellationSignal? = null,
        progress: (long: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        check(c, doc)
        signal?.throwIfCanceled()
        val entry = entry(c, doc)
        if (entry.isDir) throw FileNotFoundException(c.getString(R.string.fa_file_unavailable))
        // Cached copies are keyed by account, document and version.
        val folder = File(c.cacheDir, "exports/${doc.account}/${digest("${doc.space}\u0000${doc.path}")}/${digest(entry.version ?: UUID.randomUUID().toString())}")
        val target = File(folder, entry.name)
        // A file of the listed length counts as a cache hit and reports full progress at once.
        if (target.exists() && target.length() == entry.size) {
            progress(entry.size, entry.size)
            return target
        }
        // Needs the file size plus 8 MiB of headroom.
        if (c.cacheDir.usableSpace < entry.size + 8L * 1024 * 1024) {
            throw IOException("There is not enough free space on this device for a copy of this file.")
        }
        folder.mkdirs()
        // The part file sits in the target folder so the final renameTo stays on one filesystem.
        val part = File.createTempFile(".fetch-", ".part", folder)
        val api = api(c)
        // Token captured before the request so a 401 can be matched to the session that sent it.
        val creds = api.sessionToken()
        // Redirects are disabled, so a 3xx response counts as unsuccessful and fails as
        // unavailable.
        val noRedirect = api.http.newBuilder().followRedirects(false).followSslRedirects(false).build()
        val call = noRedirect.newCall(
            Request.Builder().url(
                api.baseUrl + "/api/files/download?space=" +
                    Uri.encode(doc.space) + "&path=" + Uri.encode(doc.path)
            ).build()
        )
        // Cancelling the signal aborts the blocking call.
        signal?.setOnCancelListener { call.cancel() }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    // Clears the session only if the token is unchanged, so a token replaced
                    // during the call is kept.
                    if (response.code == 401 && api.sessionToken() == creds) {
                        EncryptedSessionStore(c).write(null)
                    }
                    throw FileNotFoundException(c.getString(R.string.fa_file_unavailable))
                }
                var seen = 0L
                response.body!!.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            signal?.throwIfCanceled()
                            // Runs for every chunk, so a sign-out stops the copy partway.
                            check(c, doc)
                            val n = input.read(buf)
                            if (n < 0) break
                            seen += n
                            // Fails as soon as more bytes arrive than the listing gave.
                            if (seen > entry.size) {
                                throw IOException(c.getString(R.string.fa_file_changed))
                            }
                            output.write(buf, 0, n)
                            progress(seen, entry.size)
                        }
                        if (seen != entry.size) {
                            throw IOException(c.getString(R.string.fa_file_changed))
                        }
                    }
                }
            }
            // Lists again after the download to catch a file changed during transfer.
            val current = entry(c, doc)
            if (current.version != entry.version || current.size != entry.size) {
                throw IOException(c.getString(R.string.fa_file_changed))
            }
            check(c, doc)
            signal?.throwIfCanceled()
            if (!part.renameTo(target)) {
                throw IOException(c.getString(R.string.fa_file_unavailable))
            }
            return target
        } finally {
            signal?.setOnCancelListener(null)
            // Always runs; after a successful rename the part path is gone, so this delete does
            // nothing.
            part.delete()
        }
    }
}
