/*
 * Progress for one named item, counted as bytes done out of total.
 */
package com.talvanex.familycloud.ui

data class LocationProgress(val name: String = "", val bytes: Long = 0, val total: Long = 0)
