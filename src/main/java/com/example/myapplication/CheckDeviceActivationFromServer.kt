/*
 * Decides whether a device counts as activated by fetching every order number tied to it from
 * manager.getDevicePayIds and checking each one on the server, collecting those whose state is 1
 * or 2. Orders are queried one at a time through manager.apiService with a 100 ms pause after each
 * query. The result always reaches the callbacks on the main dispatcher: onSuccess directly when
 * no order numbers exist, otherwise through checkDeviceActivationResult, and onError through
 * checkDeviceActivationError if anything outside the per-order loop throws.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun checkDeviceActivationFromServer(
    manager: PaymentManager,
    deviceId: String,
    onSuccess: (Boolean, List<String>) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("PaymentManager", "=== 通过V免签后台服务器查询设备激活状态 ===")
        Log.d("PaymentManager", "设备ID: $deviceId")

        // 1. 获取该设备相关的所有订单号
        val devicePayIds = manager.getDevicePayIds(deviceId)
        Log.d("PaymentManager", "找到设备相关的订单号: $devicePayIds")

        // An empty list ends early with (false, empty list) and makes no network call.
        if (devicePayIds.isEmpty()) {
            Log.d("PaymentManager", "未找到与设备相关的订单号")
            withContext(Dispatchers.Main) {
                onSuccess(false, emptyList())
            }
            return
        }

        // 2. 检查每个订单的状态
        val paidPayIds = mutableListOf<String>()
        // Set only alongside adding to paidPayIds, so it is true exactly when that list is
        // non-empty.
        var hasValidOrder = false

        for (payId in devicePayIds) {
            // A failure on one order is only logged, so the remaining orders are still queried.
            try {
                Log.d("PaymentManager", "查询订单状态: $payId")

                val response = manager.apiService.getOrderByPayId(payId)
                if (response.isSuccessful) {
                    val result = response.body()
                    // Only code 1 with non-null data is treated as a readable order; anything else
                    // is logged and skipped.
                    if (result?.code == 1 && result.data != null) {
                        val order = result.data
                        Log.d("PaymentManager", "订单 $payId 状态: ${order.state}")

                        if (order.state == 1 || order.state == 2) {
                            // 状态 1 或 2 视为已支付
                            paidPayIds.add(payId)
                            hasValidOrder = true
                            Log.d("PaymentManager", "✅ 订单 $payId 已支付完成")
                        } else {
                            Log.d("PaymentManager", "❌ 订单 $payId 未支付或已过期")
                        }
                    } else {
                        Log.w("PaymentManager", "查询订单 $payId 失败: ${result?.msg}")
                    }
                } else {
                    Log.w("PaymentManager", "查询订单 $payId 网络请求失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("PaymentManager", "查询订单 $payId 异常", e)
            }

            // 每次查询后延迟 100ms
            delay(100)
        }

        Log.d("PaymentManager", "查询完成 - 已付款订单: $paidPayIds, 是否已激活: $hasValidOrder")

        // 3. 返回结果
        withContext(Dispatchers.Main) {
            checkDeviceActivationResult(onSuccess, hasValidOrder, paidPayIds)
        }

    } catch (e: Exception) {
        Log.e("PaymentManager", "通过服务器查询设备激活状态失败", e)
        withContext(Dispatchers.Main) {
            checkDeviceActivationError(onError, e)
        }
    }
}
