package com.example.myapplication

// 设备状态数据类
data class StateData(
    val lastpay: String,    // 最后支付时间
    val lastheart: String,  // 最后心跳时间
    val state: String       // 状态
)
