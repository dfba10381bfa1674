// The TV pairing of the stand-in server. A TV asks for a code, shows it and
// polls with the secret it was given; a signed-in account confirms the code elsewhere (the phone's
// or computer's browser: POST /api/tv/pair/confirm {code}), and the TV's next poll is answered
// with a session of that account, once. Pairs last ten minutes and are kept in dataDir/tv-pairs.json.
package com.talvanex.familycloud.stubs

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private const val PAIR_MILLIS = 10 * 60_000L
// No 0/O or 1/I, so a code read off a TV screen is typed right.
private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

fun StubServer.tvRoutes() {
    val file = File(dataDir, "tv-pairs.json")
    val random = SecureRandom()
    fun load(): List<JsonObject> = file.takeIf { it.isFile }?.let { f -> (Json.parseToJsonElement(f.readText()) as JsonArray).map { it.jsonObject } }.orEmpty()
        .filter { (it.longOrNull("expiresAt") ?: 0) > System.currentTimeMillis() }
    fun save(pairs: List<JsonObject>) = writeAtomically(file, JsonArray(pairs).toString())

    router.post("/api/tv/pair/start", Access.PUBLIC) {
        val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        val code = (1..6).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
        synchronized(this) { save(load() + jsonOf("secret" to sha256(secret), "code" to code, "expiresAt" to System.currentTimeMillis() + PAIR_MILLIS, "userId" to null)) }
        jsonReply(jsonOf("secret" to secret, "code" to code, "expiresIn" to PAIR_MILLIS / 1000))
    }

    // pending until confirmed; approved (with the session cookie) once; expired for an unknown secret.
    router.post("/api/tv/pair/poll", Access.PUBLIC) { call ->
        val hash = sha256(call.body.string("secret"))
        synchronized(this) {
            val pairs = load()
            val pair = pairs.firstOrNull { it.stringOrNull("secret") == hash } ?: return@post jsonReply(jsonOf("status" to "expired"))
            val account = pair.longOrNull("userId")?.let { accounts.byId(it) } ?: return@post jsonReply(jsonOf("status" to "pending"))
            save(pairs - pair)
            val token = accounts.openSession(account)
            jsonReply(jsonOf("status" to "approved", "username" to account.username),
                headers = mapOf("Set-Cookie" to "session=$token; Path=/; HttpOnly; SameSite=Lax"))
        }
    }

    router.post("/api/tv/pair/confirm") { call ->
        val code = call.body.string("code").trim().uppercase()
        synchronized(this) {
            val pairs = load()
            val pair = pairs.firstOrNull { it.stringOrNull("code") == code && it.longOrNull("userId") == null }
                ?: throw HttpError(404, "That code isn't waiting to connect. Check the code on the TV.", "NOT_FOUND")
            save(pairs.map { if (it === pair) JsonObject(it + ("userId" to toJson(call.user.id))) else it })
        }
        jsonReply(jsonOf("ok" to true))
    }
}
