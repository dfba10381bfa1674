/*
 * Holds the username, admin flag and forced-password-change flag of a login, serializable through
 * kotlinx.serialization.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(val username: String, val isAdmin: Boolean, val mustChangePassword: Boolean)
