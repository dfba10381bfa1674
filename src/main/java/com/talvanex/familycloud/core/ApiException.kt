package com.talvanex.familycloud.core

import java.io.IOException

/** API failures carry the server's stable error code when it is useful to the UI. */
class ApiException(val status: Int, message: String, val code: String? = null) : IOException(message) {
    /**
     * Only HTTP 401 counts as signed out; 403 and other statuses do not.
     */
    val signedOut = status == 401
    val needsPasswordChange = code == "PASSWORD_CHANGE_REQUIRED"
}
