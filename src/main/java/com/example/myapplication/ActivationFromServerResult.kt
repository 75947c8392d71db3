package com.example.myapplication

import kotlin.jvm.internal.Ref

/**
 * 服务器激活状态成功响应内部类
 */
private class ActivationFromServerResult(
    private val onSuccess: (Boolean, List<String>) -> Unit,
    private val hasActivePaidOrder: Ref.BooleanRef,
    private val paidOrders: List<String>
) {
    fun run() {
        onSuccess(hasActivePaidOrder.element, paidOrders)
    }
}

internal fun checkDeviceActivationResult(
    onSuccess: (Boolean, List<String>) -> Unit,
    hasValidOrder: Boolean,
    paidOrders: List<String>
) = ActivationFromServerResult(onSuccess, Ref.BooleanRef().apply { element = hasValidOrder }, paidOrders).run()
