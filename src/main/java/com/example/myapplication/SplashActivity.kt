/*
 * Shows a full-screen splash whose progress bar a main-thread handler raises by 2 every 50 ms,
 * then opens MainActivity and finishes itself. onCreate sets up the window before setContentView,
 * finds the views, builds a DeviceManager and starts the tick loop. The progress counter lives on
 * the activity and is read and advanced by each tick. onDestroy drops pending posts so no tick
 * runs after the activity is gone.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    /**
     * Bound to the main looper, so every tick runs on the UI thread and may update the views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var deviceManager: DeviceManager
    private var progress = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置全屏
        setupFullScreen()
        
        setContentView(R.layout.activity_splash)
        
        // 初始化控件
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)
        
        // 初始化设备管理器
        deviceManager = DeviceManager(this)
        
        // 开始进度动画
        startProgressAnimation()
    }
    
    private fun startProgressAnimation() {
        val progressRunnable = object : Runnable {
            override fun run() {
                // Starting at 0 with steps of 2, fifty ticks reach 100 after about 2.5 s of
                // delays; the next tick sees 100 and moves on instead of reposting.
                if (progress < 100) {
                    progress += 2
                    progressBar.progress = progress
                    progressText.text = "加载中... $progress%"
                    handler.postDelayed(this, 50)
                } else {
                    // 进度完成后检查激活状态
                    checkActivationStatus()
                }
            }
        }
        handler.post(progressRunnable)
    }
    
    private fun checkActivationStatus() {
        // 跳过激活，直接进入主页面
        proceedToMainActivity()
    }
    
    
    private fun proceedToMainActivity() {
        // 跳转到主页面
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish()
    }
    
    private fun setupFullScreen() {
        // 设置状态栏和导航栏颜色为透明
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        // 使用新的API替代已弃用的标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the window draws behind the system bars through this call; older
            // versions get the same layout through the flags below.
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
        
        // 清除浅色状态栏标志
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
    
    
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}
