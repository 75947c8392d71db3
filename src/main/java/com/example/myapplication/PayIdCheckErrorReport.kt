/*
 * Invoking it sends onError a query-failed message built from e.message.
 */
package com.example.myapplication

/**
 * 报告payId状态查询失败
 */
class PayIdCheckErrorReport(
    private val onError: (String) -> Unit,
    private val e: Exception
) {
    operator fun invoke() {
        onError("查询失败: ${e.message}")
    }
}
