/*
 * Turns a Retrofit order-query response into a callback on the main dispatcher: onSuccess with the
 * body, or onError for an empty body or non-2xx status.
 */
package com.example.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

suspend fun handleStatusResponse(
    statusResponse: Response<OrderQueryResponse>,
    onError: (String) -> Unit,
    onSuccess: (OrderQueryResponse) -> Unit
){
    withContext(Dispatchers.Main) {
        if (statusResponse.isSuccessful) {
            val orderResponse = statusResponse.body()

            if (orderResponse != null) {
                // 查询成功，直接传递响应
                onSuccess(orderResponse)
            } else {
                onError("响应数据为空")
            }
        } else {
            // Only the status code is reported; the error body is not read.
            onError("查询支付状态失败 - HTTP ${statusResponse.code()}")
        }
    }
}
