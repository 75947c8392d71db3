package com.example.myapplication

// 关闭订单响应实体类
data class CloseOrderResponse(
    val code: Int,
    val msg: String,
    val data: String?
)
