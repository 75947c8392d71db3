/*
 * Passes the given paid order numbers to onSuccess as they are.
 */
package com.example.myapplication

internal fun notifyPaidPayIds(onSuccess: (List<String>) -> Unit, paidPayIds: List<String>) {
    onSuccess(paidPayIds)
}
