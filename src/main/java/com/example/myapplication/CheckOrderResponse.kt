package com.example.myapplication

// 下单检测响应实体类
data class CheckOrderResponse(
    val code: Int,
    val msg: String,
    val data: CheckOrderData?
)
