/*
 * Immutable record of one available app update; isForceUpdate defaults to false when omitted.
 */
package com.example.myapplication

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val updateLog: String,
    val isForceUpdate: Boolean = false
)
