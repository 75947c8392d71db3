/*
 * Handles an exception from an order-status request. Timeouts are retried by calling
 * checkPaymentStatus again after a delay; any other failure goes straight to onError on the main
 * dispatcher.
 */
package com.example.myapplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun PaymentManager.handleStatusRequestFailure(
    e: Exception,
    retryCount: Int,
    maxRetries: Int,
    onError: (String) -> Unit,
    outTradeNo: String,
    onSuccess: (OrderQueryResponse) -> Unit
){
    withContext(Dispatchers.Main) {
        // 如果是网络超时异常，可以尝试重试
        if (e.message?.contains("timeout", ignoreCase = true) == true) {
            // With retryCount 0 and maxRetries 3, three retries run (counts 1, 2, 3) before the
            // final error.
            if (retryCount < maxRetries) {
                // 延迟2秒后重试
                CoroutineScope(Dispatchers.IO).launch {
                    delay(2000)
                    // launch returns at once, so this function finishes before the retry runs, and
                    // the retry reports through the same callbacks.
                    checkPaymentStatus(
                        outTradeNo = outTradeNo,
                        onSuccess = onSuccess,
                        onError = onError,
                        retryCount = retryCount + 1,
                        maxRetries = maxRetries
                    )
                }
            } else {
                onError("网络超时，已重试${maxRetries}次仍然失败")
            }
        } else {
            onError("网络请求失败: ${e.message}")
        }
    }
}
