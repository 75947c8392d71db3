/*
 * Reports a found history order: onSuccess gets true and the order number.
 */
package com.example.myapplication

internal fun notifyHistoryFound(onSuccess: (Boolean, String?) -> Unit, orderNo: String) {
    onSuccess(true, orderNo)
}
