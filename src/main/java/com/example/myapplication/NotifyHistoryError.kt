/*
 * Reports a failed history lookup to onError, adding the exception message.
 */
package com.example.myapplication

internal fun notifyHistoryError(onError: (String) -> Unit, e: Exception) {
    onError("查询历史订单失败: ${e.message}")
}
