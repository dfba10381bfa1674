// A stand-in for the family's home server, used by tests and local runs: its accounts and
// sessions. Accounts live in dataDir/users.json (salted PBKDF2 password hashes, written from the
// seed on first start); sessions in dataDir/sessions.json, keyed by the SHA-256 of the cookie
// token, so a server that runs on keeps its members signed in across app launches.
package com.talvanex.familycloud.stubs

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One family member. Mutable so the admin area can rename, re-role, disable or re-quota in place. */
class Account(
    val id: Long,
    val username: String,
    var email: String?,
    var displayName: String,
    var passwordHash: String,
    var isAdmin: Boolean,
    var mustChangePassword: Boolean,
    var disabled: Boolean,
    /** Feature grants (files, family, photos, videos, music, audiobooks, requests); null = all. */
    var access: List<String>?,
    var quotaBytes: Long,
) {
    fun toJson() = jsonOf(
        "id" to id, "username" to username, "email" to email, "displayName" to displayName,
        "passwordHash" to passwordHash, "isAdmin" to isAdmin, "mustChangePassword" to mustChangePassword,
        "disabled" to disabled, "access" to access, "quotaBytes" to quotaBytes,
    )

    companion object {
        fun fromJson(o: JsonObject) = Account(
            id = o.longOrNull("id")!!, username = o.string("username"), email = o.stringOrNull("email"),
            displayName = o.stringOrNull("displayName").orEmpty(), passwordHash = o.string("passwordHash"),
            isAdmin = o.boolOrNull("isAdmin") ?: false, mustChangePassword = o.boolOrNull("mustChangePassword") ?: false,
            disabled = o.boolOrNull("disabled") ?: false, access = accessOf(o["access"]),
            quotaBytes = o.longOrNull("quotaBytes") ?: 0,
        )

        fun accessOf(el: JsonElement?): List<String>? =
            if (el == null || el is JsonNull) null else el.jsonArray.map { it.jsonPrimitive.content }
    }
}

private class Session(val userId: Long, val createdAt: Long)

class Accounts(private val dataDir: File, seed: JsonObject) {
    private val usersFile = File(dataDir, "users.json")
    private val sessionsFile = File(dataDir, "sessions.json")
    private val users = mutableListOf<Account>()
    /** SHA-256(token) → session; the token itself is never written to disk. */
    private val sessions = mutableMapOf<String, Session>()
    private val random = SecureRandom()

    init {
        if (usersFile.isFile) {
            Json.parseToJsonElement(usersFile.readText()).jsonArray.mapTo(users) { Account.fromJson(it.jsonObject) }
        } else {
            val seeded = (seed["accounts"] as? JsonArray) ?: error("No ${usersFile.name} in $dataDir and no accounts in the seed file")
            seeded.forEachIndexed { i, el ->
                val o = el.jsonObject
                users += Account(
                    id = i + 1L, username = o.string("username"), email = o.stringOrNull("email"),
                    displayName = o.stringOrNull("displayName").orEmpty(), passwordHash = Passwords.hash(o.string("password")),
                    isAdmin = o.boolOrNull("isAdmin") ?: false, mustChangePassword = o.boolOrNull("mustChangePassword") ?: false,
                    disabled = false, access = Account.accessOf(o["access"]), quotaBytes = o.longOrNull("quotaBytes") ?: 0,
                )
            }
            saveUsers()
        }
        if (sessionsFile.isFile) Json.parseToJsonElement(sessionsFile.readText()).jsonArray.forEach {
            val o = it.jsonObject
            sessions[o.string("tokenHash")] = Session(o.longOrNull("userId")!!, o.longOrNull("createdAt") ?: 0)
        }
        users.forEach { homeDir(it).mkdirs() }
    }

    @Synchronized fun all(): List<Account> = users.toList()
    @Synchronized fun byId(id: Long): Account? = users.firstOrNull { it.id == id }

    /** The sign-in field is labelled e-mail but prefilled with the username, so both are accepted. */
    @Synchronized fun find(login: String): Account? = login.trim().let { l ->
        users.firstOrNull { it.username.equals(l, true) } ?: users.firstOrNull { it.email?.equals(l, true) == true }
    }

    /** The live account behind a cookie token; null when unknown, revoked or the account is disabled. */
    @Synchronized fun accountFor(token: String?): Account? {
        val s = token?.let { sessions[sha256(it)] } ?: return null
        return byId(s.userId)?.takeIf { !it.disabled }
    }

    /** Opens a session and returns its new random token (the cookie value). */
    @Synchronized fun openSession(account: Account): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        sessions[sha256(token)] = Session(account.id, System.currentTimeMillis())
        saveSessions()
        return token
    }

    @Synchronized fun closeSession(token: String?): Boolean =
        (token != null && sessions.remove(sha256(token)) != null).also { if (it) saveSessions() }

    /** Ends the account's sessions except [keep]'s; returns how many ended. */
    @Synchronized fun revokeSessions(userId: Long, keep: String? = null): Int {
        val keepHash = keep?.let { sha256(it) }
        val gone = sessions.filter { (h, s) -> s.userId == userId && h != keepHash }.keys
        gone.forEach { sessions.remove(it) }
        if (gone.isNotEmpty()) saveSessions()
        return gone.size
    }

    /** Removes the account and ends its sessions; its files are the caller's to clear. */
    @Synchronized fun remove(account: Account) {
        users.removeIf { it.id == account.id }
        revokeSessions(account.id)
        saveUsers()
    }

    @Synchronized fun sessionCount(userId: Long): Int = sessions.values.count { it.userId == userId }
    /** The sessions kept, as each one's account and when it was opened: the sign-ins the admin hub lists. */
    @Synchronized fun signIns(): List<Pair<Long, Long>> = sessions.values.map { it.userId to it.createdAt }

    /** Stores a new password, lifts a forced change and signs out the account's other devices. */
    @Synchronized fun setPassword(account: Account, newPassword: String, keepToken: String?): Int {
        account.passwordHash = Passwords.hash(newPassword)
        account.mustChangePassword = false
        saveUsers()
        return revokeSessions(account.id, keepToken)
    }

    /** Writes users.json after any change to an account (areas that edit accounts call this). */
    @Synchronized fun saveUsers() = writeAtomically(usersFile, JsonArray(users.map { it.toJson() }).toString())

    private fun saveSessions() = writeAtomically(sessionsFile, JsonArray(sessions.map { (h, s) ->
        jsonOf("tokenHash" to h, "userId" to s.userId, "createdAt" to s.createdAt)
    }).toString())

    fun homeDir(account: Account) = File(dataDir, "spaces/home/${account.username}")

    /** Bytes the account stores: every file under its home space (camera backups included). */
    fun usageBytes(account: Account): Long = folderBytes(homeDir(account))
    fun cameraBytes(account: Account): Long = folderBytes(File(homeDir(account), "Camera Backup"))
}

fun folderBytes(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

fun sha256(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** Write to a temporary sibling, then move over, so a crash never leaves half a file. */
fun writeAtomically(file: File, text: String) {
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeText(text)
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

/** Salted PBKDF2-SHA256, stored as `pbkdf2$iterations$salt$hash` (Base64). */
object Passwords {
    // Few iterations: this guards a test server's data folder, and tests sign in many times.
    private const val ITERATIONS = 10_000

    fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val b64 = Base64.getEncoder()
        return "pbkdf2\$$ITERATIONS\$${b64.encodeToString(salt)}\$${b64.encodeToString(derive(password, salt, ITERATIONS))}"
    }

    fun verify(password: String, stored: String): Boolean {
        val parts = stored.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val b64 = Base64.getDecoder()
        return MessageDigest.isEqual(derive(password, b64.decode(parts[2]), parts[1].toInt()), b64.decode(parts[3]))
    }

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded
}
