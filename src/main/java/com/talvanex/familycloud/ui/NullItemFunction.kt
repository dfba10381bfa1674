package com.talvanex.familycloud.ui

// Default item function of the grid: yields no value for any item.
object NullItemFunction : Function1<Any?, Any?> {
    /**
     * Returning null lets the grid fall back to its default for that item.
     */
    override fun invoke(item: Any?): Any? = null
}
