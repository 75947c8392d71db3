/*
 * Looks up a device's activation by fetching each candidate pay ID the manager derives from the
 * device ID, pausing 200 ms between requests and stopping at the first order in state 1 or 2; the
 * outcome reaches onSuccess on the main dispatcher.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkDeviceActivationByDeviceIdCoroutine(
    deviceId: String,
    manager: PaymentManager,
    onSuccess: (Boolean, String?, OrderQueryData?) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("PaymentManager", "=== 直接通过设备ID查询激活状态 ===")
        Log.d("PaymentManager", "设备ID: $deviceId")

        // 生成可能的PayId列表
        val possiblePayIds = manager.generatePossiblePayIds(deviceId)
        Log.d("PaymentManager", "生成的可能PayId列表: $possiblePayIds")

        // These stay false, null, null when no candidate matches, including when the candidate
        // list is empty.
        var foundActivation = false
        var activatedPayId: String? = null
        var orderDetails: OrderQueryData? = null

        // 逐个查询每个可能的PayId
        for (payId in possiblePayIds) {
            // Catching per ID keeps one failed request or exception from ending the search.
            try {
                Log.d("PaymentManager", "正在查询PayId: $payId")
                val response = manager.apiService.getOrderByPayId(payId)

                if (response.isSuccessful) {
                    val result = response.body()
                    val orderData = result?.data
                    // A reply counts only with code 1 and non-null data; anything else is logged
                    // and the next ID is tried.
                    if (result != null && result.code == 1 && orderData != null) {
                        Log.d("PaymentManager", "找到订单: PayId=$payId, 状态=${orderData.state}")

                        // 检查订单是否已支付且有效（状态1或2）
                        if (orderData.state == 1 || orderData.state == 2) {
                            foundActivation = true
                            activatedPayId = payId
                            orderDetails = orderData
                            Log.d("PaymentManager", "✅ 找到已激活的订单: $payId")
                            // Stops at the first match and skips that iteration's pause. For
                            // example, with three candidates where the second matches, two
                            // requests and one 200 ms delay run, then onSuccess gets (true, second
                            // ID, its data).
                            break
                        } else {
                            Log.d("PaymentManager", "❌ 订单 $payId 未支付或已过期，状态: ${orderData.state}")
                        }
                    } else {
                        Log.d("PaymentManager", "订单 $payId 不存在或查询失败: ${result?.msg}")
                    }
                } else {
                    Log.d("PaymentManager", "查询订单 $payId 网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("PaymentManager", "查询订单 $payId 异常", e)
            }

            // 每次查询间隔200ms
            kotlinx.coroutines.delay(200)
        }

        Log.d("PaymentManager", "查询完成 - 是否已激活: $foundActivation, 激活订单: $activatedPayId")

        withContext(Dispatchers.Main) {
            onSuccess(foundActivation, activatedPayId, orderDetails)
        }

    } catch (e: Exception) {
        // Only exceptions outside the per-ID catch, such as from generating candidates, reach
        // onError.
        Log.e("PaymentManager", "直接通过设备ID查询激活状态失败", e)
        withContext(Dispatchers.Main) {
            onError("查询设备激活状态失败: ${e.message}")
        }
    }
}
