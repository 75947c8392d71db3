/*
 * Reports no history order to onSuccess as false with null, like notifyNoHistory.
 */
package com.example.myapplication

internal fun notifyNoHistoryRetry(onSuccess: (Boolean, String?) -> Unit) {
    onSuccess(false, null)
}
