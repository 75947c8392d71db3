/*
 * Checks whether a device is activated by querying candidate pay IDs built from its device ID, one
 * request at a time, and stops at the first order whose state is 1 or 2. Each failed candidate is
 * logged and skipped, so the loop moves on to the next one. A failure can be an unsuccessful HTTP
 * response, a code other than 1, missing data or an exception. The outcome is delivered once on
 * the main dispatcher: either true with the matching pay ID and its order data, or false with two
 * nulls.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 设备ID激活查询内部类
 */
private class DeviceIdActivationQuery(
    private val deviceId: String,
    private val manager: PaymentManager,
    private val onSuccess: (Boolean, String?, OrderQueryData?) -> Unit,
    private val onError: (String) -> Unit
) {
    suspend fun run() {
        try {
            Log.d("PaymentManager", "⚡ === 优化版设备ID查询激活状态 ===")
            Log.d("PaymentManager", "设备ID: $deviceId")
            
            // If building the candidate list throws, the outer catch reports it through onError
            // and no request is made.
            val possiblePayIds = manager.generatePossiblePayIds(deviceId)
            Log.d("PaymentManager", "完整查询PayId列表（包含+1到+5后缀）: $possiblePayIds")
            
            var foundActivation = false
            var activatedPayId: String? = null
            var orderDetails: OrderQueryData? = null
            
            // Candidates are tried in list order, so when several are active the earliest one in
            // the list wins.
            for (payId in possiblePayIds) {
                try {
                    Log.d("PaymentManager", "⚡ 快速查询PayId: $payId")
                    val response = manager.apiService.getOrderByPayId(payId)
                    if (response.isSuccessful) {
                        val result = response.body()
                        // A null body gives a null code, which fails this check and is logged as
                        // not found instead of throwing.
                        if (result?.code == 1 && result.data != null) {
                            val orderData = result.data
                            Log.d("PaymentManager", "✅ 找到订单: PayId=$payId, 状态=${orderData.state}")
                            if (orderData.state == 1 || orderData.state == 2) {
                                foundActivation = true
                                activatedPayId = payId
                                orderDetails = orderData
                                Log.d("PaymentManager", "🎉 快速找到已激活的订单: $payId")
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
                // Waits 100 ms between requests, including after failures, and the break skips
                // this wait once a match is found.
                delay(100)
            }
            
            Log.d("PaymentManager", "⚡ 优化查询完成 - 是否已激活: $foundActivation, 激活订单: $activatedPayId")
            
            // 使用主线程调用回调
            withContext(Dispatchers.Main) {
                onSuccess(foundActivation, activatedPayId, orderDetails)
            }
            
        } catch (e: Exception) {
            Log.e("PaymentManager", "优化版设备ID查询激活状态失败", e)
            
            // 使用主线程调用错误回调
            withContext(Dispatchers.Main) {
                onError("查询设备激活状态失败: ${e.message}")
            }
        }
    }
}

/**
 * 优化版设备ID激活查询入口
 */
suspend fun checkDeviceActivationByDeviceIdOptimized(
    deviceId: String,
    manager: PaymentManager,
    onSuccess: (Boolean, String?, OrderQueryData?) -> Unit,
    onError: (String) -> Unit
) = DeviceIdActivationQuery(deviceId, manager, onSuccess, onError).run()
