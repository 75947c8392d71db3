/*
 * Home screen that opens the payment, customer service and recommendation pages. It shows a
 * payment result when launched with the success extra or with any data URI. It also shows the
 * device's activation state from DeviceManager, read again on every resume.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var deviceManager: DeviceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set in onCreate, which always runs before onResume reads it.
        deviceManager = DeviceManager(this)

        findViewById<Button>(R.id.btn_activate).setOnClickListener {
            startActivity(Intent(this, PaymentActivity::class.java))
        }
        findViewById<Button>(R.id.btn_customer_service).setOnClickListener {
            startActivity(Intent(this, CustomerServiceActivity::class.java))
        }
        findViewById<Button>(R.id.btn_recommendation).setOnClickListener {
            startActivity(Intent(this, RecommendationActivity::class.java))
        }

        // 支付页面返回：payment_success / order_no，或深度链接 myapp://payment/success?order_no=
        val orderNo = intent.getStringExtra("order_no") ?: intent.data?.getQueryParameter("order_no")
        // Any data URI counts as a success, so the deep link alone shows the result. The order
        // number comes from the extra first, then from the URI's order_no parameter; for example,
        // the deep link with order_no=ORDER-3 shows ORDER-3.
        if (intent.getBooleanExtra("payment_success", false) || intent.data != null) {
            findViewById<TextView>(R.id.tv_payment_result).text = "支付成功，订单号：$orderNo"
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次回到主页面时刷新激活状态
        findViewById<TextView>(R.id.tv_activation_status).text =
            if (deviceManager.isActivated()) "✅ 设备已激活" else "🔒 设备未激活"
    }
}
