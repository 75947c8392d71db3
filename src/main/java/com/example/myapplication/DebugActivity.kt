/*
 * Builds a debug screen in code, with no layout file, for viewing and changing the activation
 * record held by DeviceManager. onCreate creates the manager, stacks a status text above four
 * buttons in a vertical column, and fills the status once. Each dialog action that writes through
 * DeviceManager calls updateStatus afterwards, so the text is rebuilt from what the manager
 * returns.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DebugActivity : AppCompatActivity() {
    
    private lateinit var deviceManager: DeviceManager
    private lateinit var statusTextView: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏颜色
        window.statusBarColor = ContextCompat.getColor(this, R.color.primary_blue)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false // 设置状态栏图标为白色
        
        // deviceManager is lateinit and updateStatus reads it at the end of onCreate, so it must
        // be assigned before that call.
        deviceManager = DeviceManager(this)
        
        // 创建简单的布局
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so these gaps look smaller on denser screens.
            setPadding(50, 50, 50, 50)
        }
        
        // 状态显示
        statusTextView = TextView(this).apply {
            textSize = 16f
            setPadding(0, 20, 0, 20)
        }
        layout.addView(statusTextView)
        
        // 刷新状态按钮
        val refreshButton = Button(this).apply {
            text = "刷新激活状态"
            setOnClickListener { updateStatus() }
        }
        layout.addView(refreshButton)
        
        // 手动激活按钮
        val activateButton = Button(this).apply {
            text = "手动激活设备"
            setOnClickListener { showActivateDialog() }
        }
        layout.addView(activateButton)
        
        // 清除激活状态按钮
        val clearButton = Button(this).apply {
            text = "清除激活状态"
            setOnClickListener { clearActivation() }
        }
        layout.addView(clearButton)
        
        // 返回按钮
        val backButton = Button(this).apply {
            text = "返回主界面"
            setOnClickListener { finish() }
        }
        layout.addView(backButton)
        
        // Views appear top to bottom in the order they were added: status, refresh, activate,
        // clear, back.
        setContentView(layout)
        
        // 初始化状态
        updateStatus()
    }
    
    /**
     * Reads a fresh ActivationInfo on every call and shows either the stored details or the
     * unactivated notice with a newly computed device ID.
     */
    private fun updateStatus() {
        val activationInfo = deviceManager.getActivationInfo()
        val message = if (activationInfo.isActivated) {
            // activationTime holds the epoch milliseconds saved by setActivated, shown in the
            // device's default time zone and locale.
            val activationTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date(activationInfo.activationTime))
            "✅ 设备已激活\n" +
            "激活时间: $activationTime\n" +
            "订单号: ${activationInfo.activationOrder}\n" +
            "设备ID: ${activationInfo.deviceId}"
        } else {
            "🔒 设备未激活\n" +
            "设备ID: ${deviceManager.getDeviceId()}"
        }
        statusTextView.text = message
    }
    
    private fun showActivateDialog() {
        val editText = EditText(this).apply {
            hint = "输入订单号（可选）"
        }
        
        AlertDialog.Builder(this)
            .setTitle("手动激活设备")
            .setMessage("确认要手动激活此设备吗？")
            .setView(editText)
            .setPositiveButton("激活") { _, _ ->
                val orderNo = editText.text.toString().ifEmpty { "手动激活_${System.currentTimeMillis()}" }
                // An empty entry becomes a label with the current epoch milliseconds appended, so
                // setActivated never receives an empty order and never falls back to its own
                // default label.
                deviceManager.setActivated(true, orderNo)
                // Reading right after setActivated shows the new values, since apply updates the
                // in-memory preferences at once.
                updateStatus()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * Only the positive button clears; cancelling leaves the stored record as it was.
     */
    private fun clearActivation() {
        AlertDialog.Builder(this)
            .setTitle("清除激活状态")
            .setMessage("确认要清除激活状态吗？这将使设备变为未激活状态。")
            .setPositiveButton("确认") { _, _ ->
                deviceManager.clearActivation()
                updateStatus()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
