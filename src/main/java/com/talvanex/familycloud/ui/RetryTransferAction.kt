/*
 * No-argument callback that asks the view model to retry the captured transfer by id.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.data.TransferRow

internal data class RetryTransferAction(private val vm: AppViewModel, private val row: TransferRow) : () -> Unit {
    override fun invoke() {
        vm.retryTransfer(row.id)
    }
}
