package com.example.myapplication

// 订单查询响应实体类
data class OrderQueryResponse(
    val code: Int,
    val msg: String,
    val data: OrderQueryData?
)

// 订单数据实体类
data class OrderQueryData(
    val orderId: String,    // 云端订单号
    val payUrl: String?,    // 支付链接（二维码内容）
    val state: Int          // -1 已过期, 0 等待支付, 1 已完成, 2 支付完成但通知失败
)
