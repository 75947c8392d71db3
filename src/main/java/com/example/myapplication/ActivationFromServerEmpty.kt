/*
 * Reports no activation by calling onSuccess with false and an empty list.
 */
package com.example.myapplication

/**
 * 服务器激活状态空响应内部类
 */
private class ActivationFromServerEmpty(
    private val onSuccess: (Boolean, List<String>) -> Unit
) {
    fun run() {
        onSuccess(false, emptyList())
    }
}
