/*
 * Invoking it reports success to onSuccess as true plus the stored localResult.
 */
package com.example.myapplication

/**
 * 报告已支付
 */
class PaidResultReport(
    private val onSuccess: (Boolean, String) -> Unit,
    private val localResult: String
) {
    operator fun invoke() {
        onSuccess(true, localResult)
    }
}
