/*
 * Passes an exception's message to onError, prefixed with a fixed failure text.
 */
package com.example.myapplication

// 错误回调
fun checkDeviceActivationByDeviceIdOptimizedError(onError: (String) -> Unit, e: Exception) {
    onError("查询设备激活状态失败: ${e.message}")
}
