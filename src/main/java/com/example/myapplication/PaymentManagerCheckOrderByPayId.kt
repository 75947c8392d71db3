/*
 * Queries one order by merchant order id through apiService and reports on the main dispatcher:
 * onSuccess gets the payload's data, and every other case goes to onError with a message.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过商户订单号查询订单状态
 */
suspend fun PaymentManager.checkOrderByPayIdBody(
    payId: String,
    onSuccess: (CheckOrderData?) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("PaymentManager", "通过商户订单号查询订单状态: $payId")
        val response = apiService.checkOrderByPayId(payId)
        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                val result = response.body()
                // Success requires a parsed body with code 1. A missing body or any other code
                // falls back to the server msg, or to a default text.
                if (result != null && result.code == 1) {
                    Log.d("PaymentManager", "查询订单状态成功: ${result.data}")
                    // The data may be null and is passed through unchanged.
                    onSuccess(result.data)
                } else {
                    val errorMsg = result?.msg ?: "查询订单状态失败"
                    Log.e("PaymentManager", "查询订单状态失败: $errorMsg")
                    onError(errorMsg)
                }
            } else {
                val errorMsg = "网络请求失败: ${response.code()}"
                Log.e("PaymentManager", errorMsg)
                onError(errorMsg)
            }
        }
    } catch (e: Exception) {
        Log.e("PaymentManager", "查询订单状态异常", e)
        withContext(Dispatchers.Main) {
            onError("查询订单状态异常: ${e.message}")
        }
    }
}
