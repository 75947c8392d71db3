/*
 * Looks up the payIds stored for one device and asks the server for each one's order, keeping
 * those found paid. Callbacks always run on the main dispatcher. A failure for one payId is only
 * logged, while any other exception goes to onError through PayIdCheckErrorReport.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检查设备相关payId状态
 */
class PayIdStatusCheck(
    private val deviceId: String,
    private val manager: PaymentManager,
    private val onSuccess: (List<String>) -> Unit,
    private val onError: (String) -> Unit
) {
    suspend operator fun invoke() {
        try {
            Log.d("PaymentManager", "查询设备相关payId状态: $deviceId")

            val devicePayIds = manager.getDevicePayIds(deviceId)
            // With no payIds there are no order lookups, and notifyNoPayIds handles the callback.
            if (devicePayIds.isEmpty()) {
                Log.d("PaymentManager", "设备 $deviceId 没有相关的payId记录")
                withContext(Dispatchers.Main) { notifyNoPayIds(onSuccess) }
                return
            }

            Log.d("PaymentManager", "找到设备相关payId: $devicePayIds")

            val paidPayIds = mutableListOf<String>()

            // 查询每个payId对应的订单状态
            for (payId in devicePayIds) {
                // Catching here leaves a failing payId out of the result instead of ending the
                // loop.
                try {
                    val orderId = manager.getOrderIdByPayId(payId)
                    if (orderId != null) {
                        val response = manager.apiService.getOrder(orderId)
                        if (response.isSuccessful) {
                            val orderResponse = response.body()
                            // Paid only when both code and state equal 1; a null body or data
                            // fails the check.
                            if (orderResponse?.code == 1 && orderResponse.data?.state == 1) {
                                // 订单已支付
                                paidPayIds.add(payId)
                                Log.d("PaymentManager", "发现已付款payId: $payId")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PaymentManager", "查询payId $payId 状态失败", e)
                    // 继续查询其他payId
                }
            }

            Log.d("PaymentManager", "设备 $deviceId 已付款payId列表: $paidPayIds")
            // paidPayIds keeps the order of devicePayIds and may be empty.
            withContext(Dispatchers.Main) { notifyPaidPayIds(onSuccess, paidPayIds) }

        } catch (e: Exception) {
            Log.e("PaymentManager", "查询设备payId状态失败: $deviceId", e)
            withContext(Dispatchers.Main) { PayIdCheckErrorReport(onError, e).invoke() }
        }
    }
}
