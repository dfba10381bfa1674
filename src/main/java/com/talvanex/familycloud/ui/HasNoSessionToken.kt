/*
 * Reports true exactly when the API's sessionToken call returns null.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi

internal suspend fun hasNoSessionToken(api: FamilyCloudApi): Boolean = null == api.sessionToken()
