package com.talvanex.familycloud.files

// A path within a named file space; the DEVICE_SPACE space is local storage.
data class FileLocation(val space: String, val path: String) {
    val onDevice get() = space == DEVICE_SPACE
    /**
     * "a/b" gives "a", and "a" gives "", the root of the space.
     */
    val parent get() = copy(path = path.substringBeforeLast('/', ""))
    val name get() = path.substringAfterLast('/')
    fun child(name: String) = copy(path = childPath(path, name))
}
