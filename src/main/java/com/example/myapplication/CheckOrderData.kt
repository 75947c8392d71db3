package com.example.myapplication

// 下单检测数据实体类
data class CheckOrderData(
    val state: Int,
    val jumpUrl: String?      // 跳转URL
)
