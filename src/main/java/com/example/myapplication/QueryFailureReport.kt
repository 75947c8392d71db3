/*
 * Invoking it prefixes e.message with a query-failed label for onError.
 */
package com.example.myapplication

/**
 * 报告查询失败
 */
class QueryFailureReport(
    private val onError: (String) -> Unit,
    private val e: Exception
) {
    operator fun invoke() {
        onError("查询失败: ${e.message}")
    }
}
