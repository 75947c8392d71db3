/*
 * Resolves a device's payment status in two steps, a local order lookup and then a server check.
 * Each outcome is delivered by building a report object from a callback and invoking it on the
 * main dispatcher.
 */
package com.example.myapplication

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 检查设备支付状态（增强版）
 */
suspend fun PaymentManager.checkDevicePaymentStatusBody(
    deviceId: String,
    onSuccess: (Boolean, String?) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("PaymentManager", "=== 开始增强型设备支付状态检查 ===")
        Log.d("PaymentManager", "设备ID: $deviceId")
        Log.d("PaymentManager", "步骤1: 检查本地订单记录")
        val localResult = checkLocalDeviceOrders(deviceId)
        // A non-null local result is reported as paid at once, and the server is never contacted.
        if (localResult != null) {
            Log.d("PaymentManager", "✅ 本地找到已支付订单: $localResult")
            withContext(Dispatchers.Main) {
                PaidResultReport(onSuccess, localResult)()
            }
            return
        }
        Log.d("PaymentManager", "步骤2: 检查服务器状态")
        val serverResult = checkServerStatus()
        // A true result means no paid order was found and goes to onSuccess; false goes to
        // onError.
        if (serverResult) {
            Log.d("PaymentManager", "❌ 未找到任何已支付订单")
            withContext(Dispatchers.Main) {
                UnpaidResultReport(onSuccess)()
            }
        } else {
            withContext(Dispatchers.Main) {
                ConnectionFailureReport(onError)()
            }
        }
    } catch (e: Exception) {
        // Exceptions from either step, including those thrown by the report objects, end here and
        // go to onError.
        Log.e("PaymentManager", "增强型设备支付状态检查失败", e)
        withContext(Dispatchers.Main) {
            QueryFailureReport(onError, e)()
        }
    }
}
