package com.talvanex.familycloud.core

enum class TransferState {
    QUEUED,
    RUNNING,
    MERGE_SKIPPED,
    DONE,
    FAILED,
}
