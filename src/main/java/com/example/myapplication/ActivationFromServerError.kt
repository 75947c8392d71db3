/*
 * Turns a failed activation query into an error callback whose message is a fixed failure text
 * followed by the exception's message.
 */
package com.example.myapplication

/**
 * 服务器激活状态查询异常内部类
 */
private class ActivationFromServerError(
    private val onError: (String) -> Unit,
    private val e: Exception
) {
    fun run() {
        onError("查询设备激活状态失败: ${e.message}")
    }
}

internal fun checkDeviceActivationError(onError: (String) -> Unit, e: Exception) =
    ActivationFromServerError(onError, e).run()
