package com.talvanex.familycloud.ui

// Default content type of list items: none.
internal val itemsDefaultContentType: (Any?) -> Any? = { null }
