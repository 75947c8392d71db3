/*
 * Passes a server activation result to onSuccess unchanged, so the flag and paid-order list given
 * to checkDeviceActivationResult reach the callback in that order.
 */
package com.example.myapplication

/**
 * 服务器激活状态成功响应内部类
 */
private class ActivationFromServerResult(
    private val onSuccess: (Boolean, List<String>) -> Unit,
    private val hasActivePaidOrder: Boolean,
    private val paidOrders: List<String>
) {
    fun run() {
        onSuccess(hasActivePaidOrder, paidOrders)
    }
}

internal fun checkDeviceActivationResult(
    onSuccess: (Boolean, List<String>) -> Unit,
    hasValidOrder: Boolean,
    paidOrders: List<String>
) = ActivationFromServerResult(onSuccess, hasValidOrder, paidOrders).run()
