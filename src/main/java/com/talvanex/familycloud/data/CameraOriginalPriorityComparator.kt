package com.talvanex.familycloud.data

/** Orders originals whose names are in [priority] first. */
class CameraOriginalPriorityComparator(private val priority: Set<String>) : Comparator<CameraOriginal> {
    /**
     * Names in the same group compare equal, so a stable sort keeps their order.
     */
    override fun compare(first: CameraOriginal, second: CameraOriginal): Int = 
        compareValues(if (priority.contains(first.name)) 0 else 1, if (priority.contains(second.name)) 0 else 1)
}
