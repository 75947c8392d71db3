/*
 * Runs a fixed-price activation checkout: the user picks one of two pay types, the payment manager
 * creates an order and returns QR text, and a dialog renders that text as a QR image. Once an
 * order exists, currentOrderNo drives everything. A main-looper handler polls the order's status
 * every 3 s, and buttons, dialogs and onResume trigger one-off checks. A confirmed payment stops
 * polling, marks the device activated and the order processed, then offers ways back to
 * MainActivity: an explicit intent, a deep link, or a text guide. Polling must be stopped before
 * it is restarted and on destroy, so that only one loop runs.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

class PaymentActivity : AppCompatActivity() {

    /**
     * Both managers are created in onCreate before setupViews runs, so every click handler can
     * rely on them.
     */
    private lateinit var paymentManager: PaymentManager
    private lateinit var deviceManager: DeviceManager
    /**
     * Empty means no order yet, and every status check and the poll loop are guarded on it being
     * non-empty. It is set only from the payment manager after a successful create.
     */
    private var currentOrderNo: String = ""
    /**
     * Bound to the main looper, so polled checks start on the UI thread, where they update views.
     */
    private val checkHandler = Handler(Looper.getMainLooper())
    /**
     * Null until polling first starts, then kept so that this same instance can be removed from
     * checkHandler.
     */
    private var checkRunnable: Runnable? = null
    /**
     * Held so that repeated network failures do not stack a second warning dialog while one is
     * still showing.
     */
    private var networkErrorDialog: AlertDialog? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        
        paymentManager = PaymentManager(this)
        deviceManager = DeviceManager(this)
        
        setupViews()
        startPayment()
    }
    
    private fun setupViews() {
        // 设置标题
        findViewById<TextView>(R.id.tv_payment_title).text = "激活付款"
        
        // 设置金额显示
        findViewById<TextView>(R.id.tv_payment_amount).text = 
            "激活费用: \u00a519.90"
        
        // 设置描述
        findViewById<TextView>(R.id.tv_payment_desc).text = 
            "支付完成后将自动激活您的设备"
        
        // 支付宝支付按钮
        findViewById<Button>(R.id.btn_pay_alipay).setOnClickListener {
            createPayment("alipay")
        }
        
        // 微信支付按钮
        findViewById<Button>(R.id.btn_pay_wechat).setOnClickListener {
            // This code is passed through to the payment manager, and only this exact code selects
            // the other display name in createPayment.
            createPayment("wxpay")
        }
        
        // 支付状态检查按钮（带手动返回）
        findViewById<Button>(R.id.btn_check_payment).setOnClickListener {
            // Ignored until an order exists, because a check needs an order number.
            if (currentOrderNo.isNotEmpty()) {
                checkPaymentStatusWithManualReturn()
            }
        }
        
        // 取消按钮
        findViewById<Button>(R.id.btn_cancel_payment).setOnClickListener {
            // Polling is cancelled in onDestroy, which follows finish.
            finish()
        }
    }
    
    private fun startPayment() {
        // 显示支付选择
        findViewById<TextView>(R.id.tv_payment_status).text = "请选择支付方式"
    }
    
    private fun createPayment(payType: String) {
        findViewById<TextView>(R.id.tv_payment_status).text = "正在创建支付订单..."
        
        // 只有微信单独命名，其余一律按支付宝显示
        val payTypeName = if (payType == "wxpay") "微信" else "支付宝"
        
        // The amount here must match the fixed texts shown in setupViews and in the QR dialog. The
        // order number is read from the manager inside onSuccess rather than taken from the
        // callback, so this relies on the manager having stored it by then.
        paymentManager.createPayment(
            amount = "19.90",
            subject = "手机助手激活服务",
            paymentType = payType,
            onSuccess = { qrcode ->
                // 保存订单号
                currentOrderNo = paymentManager.getCurrentOrderNo()
                
                // 显示应用内二维码支付弹窗
                findViewById<TextView>(R.id.tv_payment_status).text = "请使用${payTypeName}扫码支付"
                showInAppPaymentDialog(payTypeName, qrcode)
                
                // 开始定时检查支付状态
                startPaymentStatusCheck()
            },
            onError = { error ->
                findViewById<TextView>(R.id.tv_payment_status).text = "支付订单创建失败"
                Log.e("PaymentActivity", "支付订单创建失败: $error")
            }
        )
    }
    
    private fun showInAppPaymentDialog(payTypeName: String, qrcode: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_payment_qr, null)
        
        // 设置对话框内容
        dialogView.findViewById<TextView>(R.id.payment_title).text = "${payTypeName}支付"
        dialogView.findViewById<TextView>(R.id.payment_amount).text = "付款金额：￥19.90"
        dialogView.findViewById<TextView>(R.id.payment_tip).text = 
            "请使用${payTypeName}APP扫描二维码完成付款"
        
        // 生成二维码图片
        val qrImageView = dialogView.findViewById<ImageView>(R.id.qr_code_image)
        generateQRCode(qrcode, qrImageView)
        
        // The dialog is not cancelable, so the user leaves only through a button, and each button
        // dismisses it. Cancelling stops polling but keeps currentOrderNo, so onResume and the
        // check button can still verify the order later.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton("支付完成") { _, _ ->
                // 强制检查支付状态
                checkPaymentStatusWithManualReturn()
            }
            .setNegativeButton("取消支付") { _, _ ->
                stopPaymentStatusCheck()
                findViewById<TextView>(R.id.tv_payment_status).text = "支付已取消"
            }
            .setNeutralButton("遇到问题？") { _, _ ->
                showPaymentHelpDialog()
            }
            .create()
            
        dialog.show()
    }
    
    private fun generateQRCode(text: String, imageView: ImageView) {
        try {
            val writer = QRCodeWriter()
            // Requests 200x200. The bitmap is sized from the returned matrix, so it matches
            // whatever dimensions the writer produced.
            val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 200, 200)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 uses 2 bytes per pixel, so a 200x200 code takes 80,000 bytes, and black and
            // white need no alpha.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Each set module becomes a black pixel and each unset one a white pixel,
                    // which means 40,000 setPixel calls at 200x200.
                    bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            
            imageView.setImageBitmap(bitmap)
        } catch (e: Exception) {
            // If encoding fails, the image view is left without a picture and only a log entry
            // records the failure.
            Log.e("PaymentActivity", "生成二维码失败", e)
        }
    }
    
    private fun showPaymentHelpDialog() {
        // The re-pay button only resets the status text, so polling for the current order keeps
        // running.
        AlertDialog.Builder(this)
            .setTitle("💡 支付帮助")
            .setMessage("""
                遇到支付问题？
                
                1. 确保手机已安装对应的支付APP
                2. 检查网络连接是否正常
                3. 尝试使用其他支付方式
                4. 如支付成功但未激活，请点击'检查支付状态'
                
                订单号：${currentOrderNo}
            """.trimIndent())
            .setPositiveButton("重新支付") { _, _ ->
                findViewById<TextView>(R.id.tv_payment_status).text = "请选择支付方式"
            }
            .setNegativeButton("检查状态") { _, _ ->
                if (currentOrderNo.isNotEmpty()) {
                    checkPaymentStatusWithManualReturn()
                }
            }
            .show()
    }
    
    private fun startPaymentStatusCheck() {
        // Any earlier loop is cancelled first; otherwise a second createPayment would leave two
        // runnables posting checks in parallel.
        stopPaymentStatusCheck()
        checkRunnable = object : Runnable {
            override fun run() {
                // The loop reschedules itself only while an order number exists. Once removed with
                // removeCallbacks, it posts nothing further.
                if (currentOrderNo.isNotEmpty()) {
                    checkPaymentStatus()
                    // Reposting happens right after the request is sent, not after its reply, so a
                    // slow response can overlap the next check.
                    checkHandler.postDelayed(this, 3000) // 每3秒检查一次
                }
            }
        }
        // The first check fires 3 s after start and then every 3 s, for example at 3, 6 and 9 s,
        // until a success or a network stop.
        checkHandler.postDelayed(checkRunnable!!, 3000)
    }
    
    /**
     * 带手动返回按钮的支付状态检查
     */
    private fun checkPaymentStatusWithManualReturn() {
        // This one-off check is started by the user. Unlike the polled version, it does no retry
        // handling and only logs on error.
        findViewById<TextView>(R.id.tv_payment_status).text = "正在检查支付状态..."
        
        // Success needs both response.code == 1 and data.state == 1. Code 1 with state 0 shows the
        // waiting text, and a missing data object gives a null state.
        paymentManager.checkPaymentStatus(
            currentOrderNo,
            onSuccess = { response ->
                val isPaymentSuccess = response.code == 1 && response.data?.state == 1
                
                if (isPaymentSuccess) {
                    // Stopping first means the loop posts no further check after success.
                    stopPaymentStatusCheck()
                    findViewById<TextView>(R.id.tv_payment_status).text = "支付成功！设备已激活"
                    
                    // 显示手动返回选项，而不是自动返回
                    showManualPaymentSuccessDialog()
                } else {
                    // 显示支付状态信息
                    val statusText = when {
                        // The first three branches cover states 0, -1 and 2, so the nested when
                        // only sees state 1 with a code other than 1, or some other value.
                        // Example: code 0 with state 1 shows the completed label, and null data
                        // shows the unknown label with null.
                        response.data?.state == 0 -> "订单等待支付，请完成支付后再次检查"
                        response.data?.state == -1 -> "订单已过期"
                        response.data?.state == 2 -> "支付完成但通知失败"
                        else -> "订单状态: ${when(response.data?.state) {
                            -1 -> "已过期"
                            0 -> "等待支付"
                            1 -> "已完成"
                            2 -> "支付完成但通知失败"
                            else -> "未知状态(${response.data?.state})"
                        }}"
                    }
                    findViewById<TextView>(R.id.tv_payment_status).text = statusText
                }
            },
            onError = { error ->
                findViewById<TextView>(R.id.tv_payment_status).text = "检查支付状态失败"
                Log.e("PaymentActivity", "检查失败: $error")
            }
        )
    }
    
    /**
     * This is the polled variant, called by the loop, by onResume and by the network dialog. On
     * success it opens the dialog that offers an automatic return.
     */
    private fun checkPaymentStatus() {
        paymentManager.checkPaymentStatus(
            currentOrderNo,
            onSuccess = { response ->
                val isPaymentSuccess = response.code == 1 && response.data?.state == 1
                
                if (isPaymentSuccess) {
                    stopPaymentStatusCheck()
                    findViewById<TextView>(R.id.tv_payment_status).text = "支付成功！正在激活设备..."
                    // Stopping the loop before the dialog prevents another polled success from
                    // being posted.
                    showPaymentSuccessDialog()
                } else {
                    val statusText = when {
                        response.data?.state == 0 -> "等待支付完成..."
                        response.data?.state == -1 -> "支付已取消或超时"
                        response.data?.state == 2 -> "支付完成但通知失败"
                        else -> "订单状态: ${when(response.data?.state) {
                            -1 -> "已过期"
                            0 -> "等待支付"
                            1 -> "已完成"
                            2 -> "支付完成但通知失败"
                            else -> "未知状态(${response.data?.state})"
                        }}"
                    }
                    findViewById<TextView>(R.id.tv_payment_status).text = statusText
                }
            },
            onError = { error ->
                Log.e("PaymentActivity", "检查支付状态失败: $error")
                val statusText = when {
                    // Order matters: a message containing both the timeout text and the retried
                    // text shows the timeout wording, yet the check below still stops polling.
                    error.contains("网络超时") -> "网络连接超时，正在重试..."
                    error.contains("网络连接失败") -> "网络连接失败，请检查网络设置"
                    error.contains("已重试") -> "网络不稳定，请稍后手动检查支付状态"
                    else -> "检查支付状态中..."
                }
                findViewById<TextView>(R.id.tv_payment_status).text = statusText
                
                // 如果因为网络问题失败，停止定时检查并显示网络问题对话框
                if (error.contains("已重试") || error.contains("网络连接失败")) {
                    // Only retried or connection-failed errors stop the loop; a plain timeout
                    // keeps polling every 3 s.
                    stopPaymentStatusCheck()
                    showNetworkErrorDialog(error)
                }
            }
        )
    }
    
    private fun showNetworkErrorDialog(error: String) {
        // Returns early while the previous warning is still showing, so at most one exists at a
        // time.
        if (networkErrorDialog?.isShowing == true) return
        networkErrorDialog = AlertDialog.Builder(this)
            .setTitle("⚠️ 网络问题")
            .setMessage("支付状态检查遇到网络问题：\n\n" +
                error +
                "\n\n建议：\n1. 检查网络连接\n2. 稍后点击'手动检查'按钮\n3. 如已完成支付，设备会自动激活")
            .setPositiveButton("手动检查") { _, _ ->
                if (currentOrderNo.isNotEmpty()) {
                    // Runs a single check and does not restart the 3-second loop that was stopped
                    // earlier.
                    checkPaymentStatus()
                }
            }
            .setNegativeButton("稍后再试", null)
            .setCancelable(false)
            .show()
    }
    
    private fun showPaymentSuccessDialog() {
        // 激活设备
        deviceManager.setActivated(true, currentOrderNo)
        // Activation and marking the order processed both happen as soon as the dialog opens,
        // whichever button the user then picks.
        paymentManager.markOrderAsProcessed(currentOrderNo)
        
        AlertDialog.Builder(this)
            .setTitle("🎉 支付成功")
            .setMessage("激活费用支付成功！您的设备已激活，现在可以使用所有功能。\n\n订单号：$currentOrderNo")
            .setPositiveButton("自动返回") { _, _ ->
                // 使用Intent返回MainActivity
                val intent = Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP brings an existing MainActivity in the task forward and removes
                    // the activities above it. The extras tell it that payment succeeded and for
                    // which order.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("payment_success", true)
                    putExtra("order_no", currentOrderNo)
                }
                startActivity(intent)
                finish()
            }
            .setNeutralButton("手动返回") { _, _ ->
                tryManualReturnToApp()
            }
            .setNegativeButton("稍后返回") { _, _ ->
                Toast.makeText(this, "您可以随时关闭支付页面返回应用", Toast.LENGTH_LONG).show()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * 手动支付成功对话框 - 支持手动确认支付状态
     */
    private fun showManualPaymentSuccessDialog() {
        // 激活设备
        deviceManager.setActivated(true, currentOrderNo)
        // These are the same activation steps as in showPaymentSuccessDialog. This dialog is
        // cancelable, so dismissing it leaves the user here with the device already activated.
        paymentManager.markOrderAsProcessed(currentOrderNo)
        
        AlertDialog.Builder(this)
            .setTitle("✅ 支付验证成功")
            .setMessage("支付状态验证成功！您的设备已激活。\n\n订单号：$currentOrderNo\n\n请选择返回方式：")
            .setPositiveButton("📱 手动返回") { _, _ ->
                // 尝试多种手动返回应用的方式
                tryManualReturnToApp()
            }
            .setNeutralButton("🏠 直接返回") { _, _ ->
                // 使用Intent返回MainActivity
                val intent = Intent(this, MainActivity::class.java).apply {
                    // Same flags and extras as the automatic return, so MainActivity receives
                    // identical data on either path.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("payment_success", true)
                    putExtra("order_no", currentOrderNo)
                }
                startActivity(intent)
                finish()
            }
            .setNegativeButton("⏰ 稍后返回") { _, _ ->
                Toast.makeText(this, "设备已激活，您可以随时返回应用使用", Toast.LENGTH_LONG).show()
            }
            .setCancelable(true)
            .show()
    }
    
    override fun onResume() {
        super.onResume()
        // 每次回到页面时检查支付状态
        if (currentOrderNo.isNotEmpty()) {
            // Catches payments finished in another app while this screen was in the background.
            // The first resume after onCreate skips this because no order exists yet.
            checkPaymentStatus()
        }
    }
    
    private fun stopPaymentStatusCheck() {
        // Removes only pending posts of the current runnable; a request that was already sent
        // still delivers its callback.
        checkRunnable?.let { checkHandler.removeCallbacks(it) }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Without this, the main-looper handler would keep running checks that update views of a
        // destroyed activity.
        stopPaymentStatusCheck()
    }
    
    private fun extractOrderNo(paymentUrl: String): String {
        return ""
    }
    
    /**
     * 尝试手动返回应用
     */
    private fun tryManualReturnToApp() {
        try {
            // 方法1：尝试通过深度链接返回
            val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://payment/success?order_no=$currentOrderNo")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            
            // resolveActivity confirms that some activity handles the deep link, which avoids an
            // ActivityNotFoundException. When nothing does, the explicit MainActivity intent is
            // tried instead.
            if (deepLinkIntent.resolveActivity(packageManager) != null) {
                startActivity(deepLinkIntent)
                Toast.makeText(this, "正在返回应用...", Toast.LENGTH_SHORT).show()
                
                // 延迟一下再关闭当前页面
                Handler(Looper.getMainLooper()).postDelayed({
                    // This delayed finish uses its own handler, not checkHandler, so
                    // stopPaymentStatusCheck does not cancel it.
                    finish()
                }, 1000)
                return
            }
            
            // 方法2：尝试调用应用自身的MainActivity（备用方案）
            tryDirectReturn()
            
        } catch (e: Exception) {
            Log.e("PaymentActivity", "手动返回失败", e)
            // An exception from the deep-link path ends in the text guide.
            showManualReturnGuide()
        }
    }
    
    /**
     * 尝试直接返回应用
     */
    private fun tryDirectReturn() {
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("payment_success", true)
                putExtra("order_no", currentOrderNo)
            }
            startActivity(intent)
            Toast.makeText(this, "正在返回应用主页...", Toast.LENGTH_SHORT).show()
            // finish runs only if startActivity did not throw; otherwise the user stays here and
            // sees the guide.
            finish()
        } catch (e: Exception) {
            Log.e("PaymentActivity", "直接返回失败", e)
            showManualReturnGuide()
        }
    }
    
    /**
     * 显示手动返回指引
     */
    private fun showManualReturnGuide() {
        // The retry button calls tryManualReturnToApp again, so the user can cycle between the
        // guide and further return attempts.
        AlertDialog.Builder(this)
            .setTitle("📱 手动返回指引")
            .setMessage("""
                自动返回遇到问题，请按以下步骤手动返回：
                
                1. 点击手机的返回键或Home键
                2. 在最近任务中找到'手机助手'应用
                3. 点击打开应用
                
                您的设备已成功激活，订单号：$currentOrderNo
            """.trimIndent())
            .setPositiveButton("我知道了") { _, _ ->
                Toast.makeText(this, "设备已激活，请手动返回应用", Toast.LENGTH_LONG).show()
            }
            .setNeutralButton("再次尝试") { _, _ ->
                tryManualReturnToApp()
            }
            .setCancelable(true)
            .show()
    }
}
