/*
 * Sends a fixed not-found message to onError on the main dispatcher.
 */
package com.example.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 如果没有云端订单号，直接上报失败
suspend fun reportMissingCloudOrder(onError: (String) -> Unit) {
    withContext(Dispatchers.Main) {
        onError("未找到对应的云端订单号")
    }
}
