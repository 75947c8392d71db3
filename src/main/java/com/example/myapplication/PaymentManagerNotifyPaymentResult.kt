/*
 * Passes a paid flag and order data straight to a success callback.
 */
package com.example.myapplication

internal inline fun notifyPaymentResult(
    onSuccess: (Boolean, OrderQueryData) -> Unit,
    isPaid: Boolean,
    orderData: OrderQueryData
) {
    onSuccess(isPaid, orderData)
}
