// A stand-in for the family's home server, used by tests and local runs: sign-in, the session
// cookie, the signed-in account and the app update files under /app/.
package com.talvanex.familycloud.stubs

import java.io.File

private const val SESSION_COOKIE = "session=%s; Path=/; HttpOnly; SameSite=Lax"

/** The sign-in and account routes. */
fun StubServer.authRoutes() {
    // Only timing is read by the app (AppViewModel's splash), but both fields are required.
    router.get("/api/health", Access.PUBLIC) { jsonReply(jsonOf("ok" to true, "build" to "stub")) }

    router.post("/api/login", Access.PUBLIC) { call ->
        val login = call.body.stringOrNull("username").orEmpty()
        val password = call.body.stringOrNull("password").orEmpty()
        if (login.isBlank() || password.isEmpty()) throw HttpError(400, "Enter your username and password.", "BAD_REQUEST")
        val account = accounts.find(login)?.takeIf { Passwords.verify(password, it.passwordHash) }
        // 401 is what the client's login() expects for a refused sign-in: it drops only the token
        // it sent, and signIn shows this message on the sign-in screen.
            ?: throw HttpError(401, "Wrong username or password.", "INVALID_CREDENTIALS")
        if (account.disabled) throw HttpError(403, "This account is turned off. Ask a family admin.", "ACCOUNT_DISABLED")
        // A sign-in replaces whatever session this device held.
        accounts.closeSession(call.token)
        val token = accounts.openSession(account)
        jsonReply(
            jsonOf("username" to account.username, "isAdmin" to account.isAdmin, "mustChangePassword" to account.mustChangePassword),
            headers = mapOf("Set-Cookie" to SESSION_COOKIE.format(token)),
        )
    }

    // SESSION, not USER: the password screen reads the account while a change is still required.
    router.get("/api/me", Access.SESSION) { call -> jsonReply(meJson(call.user)) }

    // Public and idempotent: the app forgets its token whatever the answer, so an already ended
    // session still gets a clean 200 and a cleared cookie.
    router.post("/api/logout", Access.PUBLIC) { call ->
        accounts.closeSession(call.token)
        jsonReply(
            jsonOf("ok" to true, "revokedOtherSessions" to 0),
            headers = mapOf("Set-Cookie" to SESSION_COOKIE.format("") + "; Max-Age=0"),
        )
    }

    router.post("/api/change-password", Access.SESSION) { call ->
        val account = call.user
        val current = call.body.string("currentPassword")
        val fresh = call.body.string("newPassword")
        // 403, never 401: a 401 would make the client drop the session and leave the screen.
        if (!Passwords.verify(current, account.passwordHash)) throw HttpError(403, "The current password is not right.", "WRONG_PASSWORD")
        if (fresh.length < 8) throw HttpError(400, "Choose a new password of at least 8 characters.", "WEAK_PASSWORD")
        if (fresh == current) throw HttpError(400, "Choose a new password that differs from the current one.", "PASSWORD_UNCHANGED")
        val revoked = accounts.setPassword(account, fresh, keepToken = call.token)
        jsonReply(jsonOf("ok" to true, "revokedOtherSessions" to revoked))
    }

    // The app update manifest and packages, served from dataDir/app. Public: the TV updater fetches
    // them without cookies. The query (?v=) only defeats caches.
    router.get("/app/{file...}", Access.PUBLIC) { call ->
        val root = File(dataDir, "app").canonicalFile
        val file = File(root, call.param("file")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) throw HttpError(404, "No such file.", "NOT_FOUND")
        val type = when (file.extension.lowercase()) {
            "json" -> "application/json; charset=utf-8"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        fileReply(file, type, mapOf("Cache-Control" to "no-cache"))
    }
}

/**
 * The app's Me: id, username, isAdmin, mustChangePassword, usage and quota, display name and
 * feature grants; FamRecovery also reads maxBytes (the quota) and totalBytes (the disk's size).
 */
fun StubServer.meJson(a: Account) = jsonOf(
    "id" to a.id, "username" to a.username, "isAdmin" to a.isAdmin, "mustChangePassword" to a.mustChangePassword,
    "usageBytes" to accounts.usageBytes(a), "cameraBytes" to accounts.cameraBytes(a), "quotaBytes" to a.quotaBytes,
    "displayName" to a.displayName, "access" to a.access,
    "maxBytes" to a.quotaBytes, "totalBytes" to dataDir.totalSpace,
)
