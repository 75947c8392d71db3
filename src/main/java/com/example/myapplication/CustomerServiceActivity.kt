/*
 * Shows the customer-service screen: onCreate inflates the layout, then setupViews colours the
 * status bar and wires three views. A long press on the QR image copies a fixed ID to the
 * clipboard, the open button launches another app through a chain of fallbacks, and the FAQ card
 * starts FAQActivity. No state is kept; every action runs from a view listener.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class CustomerServiceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)
        
        // setupViews must follow setContentView, because its findViewById calls look up views in
        // the inflated layout.
        setupViews()
    }

    private fun setupViews() {
        // 设置状态栏颜色
        window.statusBarColor = ContextCompat.getColor(this, R.color.primary_blue)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false // 设置状态栏图标为白色

        val wechatQrCode = findViewById<ImageView>(R.id.wechat_qr_code)
        wechatQrCode.setOnLongClickListener {
            copyWechatIdToClipboard()
            // Returning true marks the long press as consumed, so no ordinary click follows it.
            true
        }

        val btnOpenWechat = findViewById<Button>(R.id.btn_open_wechat)
        btnOpenWechat.setOnClickListener { openWechatApp() }
        
        // 常见问题按钮点击事件
        val cardFaq = findViewById<CardView>(R.id.card_faq)
        cardFaq.setOnClickListener {
            Log.d("CustomerService", "=== 常见问题按钮被点击 ===")
            // A failed launch is only logged, leaving the user on this screen.
            try {
                Log.d("CustomerService", "准备启动FAQActivity")
                val intent = Intent(this, FAQActivity::class.java)
                startActivity(intent)
                Log.d("CustomerService", "FAQActivity启动成功")
            } catch (e: Exception) {
                Log.e("CustomerService", "启动FAQActivity失败: ${e.message}", e)
            }
        }
    }

    private fun copyWechatIdToClipboard() {
        try {
            val wechatId = "support_demo_id"
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("客服微信", wechatId)
            clipboard.setPrimaryClip(clip)
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    /**
     * Each step runs only if the one before threw: start the package's LauncherUI activity
     * directly; if the package is installed, toast that it must be opened by hand; otherwise open
     * its store listing through the market scheme, then the web store page.
     */
    private fun openWechatApp() {
        val wechatPackageName = "com.tencent.mm"
        try {
            val intent = Intent()
            intent.component = ComponentName(wechatPackageName, "$wechatPackageName.ui.LauncherUI")
            // NEW_TASK runs the other app in its own task, and CLEAR_TOP reuses an existing
            // instance of that activity instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                // Used only as an install check: NameNotFoundException means the package is absent
                // and sends control to the store steps.
                packageManager.getPackageInfo(wechatPackageName, 0)
                Toast.makeText(this, "无法打开微信，请手动打开", Toast.LENGTH_SHORT).show()
            } catch (e2: PackageManager.NameNotFoundException) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$wechatPackageName"))
                    startActivity(intent)
                } catch (e3: Exception) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$wechatPackageName"))
                        startActivity(intent)
                    } catch (e4: Exception) {
                        // 完全忽略异常
                    }
                }
            }
        }
    }


}
