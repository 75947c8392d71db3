package com.example.myapplication

// 支付状态查询响应数据类
data class PaymentStatusResponse(
    val code: Int,          // 状态码
    val msg: String,        // 消息
    val trade_no: String?,  // 本地订单号
    val out_trade_no: String?, // 商户订单号
    val api_trade_no: String?, // 第三方交易号
    val type: String?,      // 支付方式
    val pid: Int?,          // 商户ID
    val addtime: String?,   // 创建时间
    val endtime: String?,   // 完成时间
    val name: String?,      // 商品名
    val money: String?,     // 金额
    val status: Int?,       // 状态
    val param: String?,     // 业务参数
    val buyer: String?,     // 支付者
    val trade_status: String? // 返回状态
)
