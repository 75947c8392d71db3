package com.example.myapplication

// 设备状态响应数据类
data class StateResponse(
    val code: Int,          // 状态码
    val msg: String,        // 消息
    val data: StateData?    // 状态数据
)
