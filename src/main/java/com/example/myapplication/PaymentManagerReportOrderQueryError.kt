/*
 * Reports a failed order query using the response msg, or a default.
 */
package com.example.myapplication

internal inline fun reportOrderQueryError(
    onError: (String) -> Unit,
    orderResponse: OrderQueryResponse?
) {
    val msg = orderResponse?.msg ?: "未知错误"
    onError("订单查询失败: $msg")
}
