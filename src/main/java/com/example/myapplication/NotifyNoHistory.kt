/*
 * Reports that no history order exists: onSuccess gets false and null.
 */
package com.example.myapplication

internal fun notifyNoHistory(onSuccess: (Boolean, String?) -> Unit) {
    onSuccess(false, null)
}
