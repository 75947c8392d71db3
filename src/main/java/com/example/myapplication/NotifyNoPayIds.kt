/*
 * Gives onSuccess an empty list when there are no order numbers.
 */
package com.example.myapplication

internal fun notifyNoPayIds(onSuccess: (List<String>) -> Unit) {
    onSuccess(emptyList())
}
