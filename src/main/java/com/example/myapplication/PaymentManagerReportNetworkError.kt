/*
 * Sends a failed HTTP response's status code and message to onError.
 */
package com.example.myapplication

import retrofit2.Response

internal inline fun reportNetworkError(
    onError: (String) -> Unit,
    response: Response<OrderQueryResponse>
) {
    onError("网络请求失败: ${response.code()} - ${response.message()}")
}
