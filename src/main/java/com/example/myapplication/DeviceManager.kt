/*
 * Stores and reads a device activation record in the private SharedPreferences file
 * app_activation. setActivated writes the flag and, when true, the time, order label and hashed
 * device ID; clearActivation resets the flag and removes the rest; isActivated and
 * getActivationInfo read them back with defaults for missing keys. The device ID is the MD5 hex of
 * ANDROID_ID, recomputed on each call.
 */
package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import java.security.MessageDigest

class DeviceManager(private val context: Context) {
    
    companion object {
        private const val TAG = "DeviceManager"
        private const val PREF_NAME = "app_activation"
        private const val KEY_IS_ACTIVATED = "is_activated"
        private const val KEY_ACTIVATION_TIME = "activation_time"
        private const val KEY_ACTIVATION_ORDER = "activation_order"
        private const val KEY_DEVICE_ID = "device_id"
    }
    
    /**
     * 获取设备唯一标识
     */
    fun getDeviceId(): String {
        // 使用ANDROID_ID，不可用时使用默认值
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null ANDROID_ID falls back to one fixed string, so every such device hashes to the
        // same ID.
        val deviceId = androidId ?: "unknown_device"
        
        // 对设备ID进行MD5哈希
        return generateMD5(deviceId)
    }
    
    /**
     * 检查设备是否已激活
     */
    fun isActivated(): Boolean {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(KEY_IS_ACTIVATED, false)
    }
    
    /**
     * 设置激活状态
     */
    fun setActivated(activated: Boolean, orderNo: String = "") {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean(KEY_IS_ACTIVATED, activated)
            if (activated) {
                putLong(KEY_ACTIVATION_TIME, System.currentTimeMillis())
                putString(KEY_ACTIVATION_ORDER, orderNo.ifEmpty { "免费激活" })
                // getActivationInfo prefers this stored copy over a freshly computed ID.
                putString(KEY_DEVICE_ID, getDeviceId())
            }
            // apply writes to disk in the background but updates in-memory values immediately, so
            // a following read in this process sees them.
            apply()
        }
        Log.d(TAG, "设置激活状态: $activated, 订单号: ${orderNo.ifEmpty { "免费激活" }}")
    }
    
    /**
     * 获取激活信息
     */
    fun getActivationInfo(): ActivationInfo {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Missing keys give time 0, order 未激活 and a freshly computed device ID, which is what a
        // cleared record returns.
        return ActivationInfo(
            isActivated = sharedPref.getBoolean(KEY_IS_ACTIVATED, false),
            activationTime = sharedPref.getLong(KEY_ACTIVATION_TIME, 0L),
            activationOrder = sharedPref.getString(KEY_ACTIVATION_ORDER, "未激活") ?: "未激活",
            deviceId = sharedPref.getString(KEY_DEVICE_ID, getDeviceId()) ?: getDeviceId()
        )
    }
    
    /**
     * 清除激活状态
     */
    fun clearActivation() {
        val sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            // Writing false and removing the key read the same, since every read defaults the flag
            // to false.
            putBoolean(KEY_IS_ACTIVATED, false)
            remove(KEY_ACTIVATION_TIME)
            remove(KEY_ACTIVATION_ORDER)
            remove(KEY_DEVICE_ID)
            apply()
        }
        Log.d(TAG, "清除激活状态")
    }
    
    /**
     * 生成MD5哈希
     */
    private fun generateMD5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // toByteArray encodes as UTF-8 by default.
        val hashBytes = md.digest(input.toByteArray())
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters; %02x
        // keeps leading zeros and prints negative bytes unsigned, e.g. 10 becomes 0a and -1
        // becomes ff.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * 激活信息数据类
     */
    data class ActivationInfo(
        val isActivated: Boolean,
        val activationTime: Long,
        val activationOrder: String,
        val deviceId: String
    )
}
