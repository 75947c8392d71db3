/*
 * Invoking it reports an unpaid result to onSuccess as false with null.
 */
package com.example.myapplication

/**
 * 报告未支付
 */
class UnpaidResultReport(
    private val onSuccess: (Boolean, String?) -> Unit
) {
    operator fun invoke() {
        onSuccess(false, null)
    }
}
