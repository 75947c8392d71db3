/*
 * Invoking it passes a fixed server-connection-failure message to onError.
 */
package com.example.myapplication

/**
 * 报告连接失败
 */
class ConnectionFailureReport(
    private val onError: (String) -> Unit
) {
    operator fun invoke() {
        onError("服务器连接失败")
    }
}
