/*
 * Forwards the activation flag, pay ID and order data unchanged to the onSuccess callback.
 */
package com.example.myapplication

// 成功回调
fun checkDeviceActivationByDeviceIdOptimizedSuccess(
    onSuccess: (Boolean, String?, OrderQueryData?) -> Unit,
    foundActivation: Boolean,
    activatedPayId: String?,
    orderDetails: OrderQueryData?
) {
    onSuccess(foundActivation, activatedPayId, orderDetails)
}
