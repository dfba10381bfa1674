package com.talvanex.familycloud.data

import android.content.Context
import android.util.Base64
import com.talvanex.familycloud.core.SessionStore
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The session token, kept across launches in the app's preferences, sealed with AES-GCM. The key
 * lives in noBackupFilesDir, so a backed-up or copied preferences file can't be read on another
 * device. A token that no longer opens (a new key, a damaged value) reads as signed out.
 */
class EncryptedSessionStore(context: Context) : SessionStore {
    private val prefs = context.getSharedPreferences("fc-session", Context.MODE_PRIVATE)
    private val keyFile = File(context.noBackupFilesDir, "session.key")

    override fun read(): String? {
        val sealed = prefs.getString("token", null) ?: return null
        return runCatching {
            val bytes = Base64.decode(sealed, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        }.getOrNull()
    }

    override fun write(token: String?) {
        if (token == null) { prefs.edit().remove("token").commit(); return }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val sealed = iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        // commit, not apply: a worker may build its client right after sign-in and read it back.
        prefs.edit().putString("token", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
    }

    private fun key(): SecretKeySpec = synchronized(lock) {
        if (!keyFile.exists()) keyFile.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        SecretKeySpec(keyFile.readBytes(), "AES")
    }

    private companion object { val lock = Any() }
}
