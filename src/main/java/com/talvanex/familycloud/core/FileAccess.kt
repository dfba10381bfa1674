package com.talvanex.familycloud.core

/** Names of the file spaces that hold media. */
val mediaFileSpaces = setOf("movies", "tv", "music")
