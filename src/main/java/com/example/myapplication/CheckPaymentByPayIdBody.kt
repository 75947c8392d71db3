/*
 * Looks up the order behind a payId, fetches it from the API and reports whether it is paid. The
 * payId is mapped to an order id with getOrderIdByPayId, then apiService.getOrder is called. The
 * reply is checked for HTTP success, then body code, then data. Each outcome, including a thrown
 * exception, ends in a callback on the main dispatcher.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PaymentManager.checkPaymentByPayIdBody(
    payId: String,
    onSuccess: (Boolean, OrderQueryData) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("PaymentManager", "查询payId状态: $payId")

        val orderId = getOrderIdByPayId(payId)

        if (orderId != null) {
            val response = apiService.getOrder(orderId)

            if (response.isSuccessful) {
                val orderResponse = response.body()

                // Only code 1 with non-null data counts as an answer; otherwise the server's msg,
                // or a default text, goes to onError.
                if (orderResponse != null && orderResponse.code == 1 && orderResponse.data != null) {
                    val order = orderResponse.data
                    val state = order.state
                    val isPaid = state == 1 // 状态为1表示已支付

                    Log.d("PaymentManager", "PayId $payId 查询结果: isPaid=$isPaid, state=$state")

                    withContext(Dispatchers.Main) {
                        onSuccess(isPaid, order)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onError(orderResponse?.msg ?: "查询订单失败")
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    onError("查询失败: ${response.code()}")
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                onError("未找到对应的订单记录")
            }
        }
    } catch (e: Exception) {
        // Exceptions from the lookup, from the network call or from onSuccess itself all end up
        // here.
        Log.e("PaymentManager", "查询payId状态失败: $payId", e)
        withContext(Dispatchers.Main) {
            onError("查询失败: ${e.message}")
        }
    }
}
