/*
 * Tests PaymentActivity end to end against a PaymentServer on the configured port. Each payment
 * button creates an order and shows its QR dialog. A paid order activates the device and returns
 * to MainActivity with the result. A second order takes over the status check. A server that never
 * answers leads to exactly one failure dialog after retries, and a missing server makes order
 * creation fail.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.myapplication.stubs.PaymentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {

    /**
     * Nullable so a test can stop the server early and set it to null, letting stopServer skip it.
     */
    private var server: PaymentServer? = null
    /**
     * A var because one test replaces it with an activity started from MainActivity's intent.
     */
    private var activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick()

    /**
     * Order replies are handled off the main thread and their UI updates are posted to the main
     * looper, so the looper is run until the status text matches.
     */
    private fun awaitStatus(text: String) =
        idleUntil { activity.findViewById<TextView>(R.id.tv_payment_status).text.toString() == text }

    @Test
    fun eachButtonCreatesAnOrderAndShowsItsQrCode() {
        server = startPaymentServer()
        for ((button, name) in listOf(R.id.btn_pay_alipay to "支付宝", R.id.btn_pay_wechat to "微信")) {
            click(button)
            awaitStatus("请使用${name}扫码支付")
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("${name}支付", dialog.findViewById<TextView>(R.id.payment_title).text.toString())
            assertTrue(dialog.findViewById<ImageView>(R.id.qr_code_image).drawable is BitmapDrawable)
        }
    }

    @Test
    fun paidOrderActivatesDeviceAndReturnsToMainPage() {
        server = startPaymentServer()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.btn_activate).performClick()
        // Built from the intent MainActivity started, so the payment page follows the same launch
        // path as in the app.
        activity = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        click(R.id.btn_pay_alipay)
        awaitStatus("请使用支付宝扫码支付")
        click(R.id.btn_check_payment)
        awaitStatus("订单等待支付，请完成支付后再次检查")

        val orderNo = PaymentManager(activity).getCurrentOrderNo()
        server!!.markPaid(orderNo)
        // Advances three seconds of looper time so the timed status check runs again after the
        // order is marked paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitStatus("支付成功！正在激活设备...")
        assertEquals(orderNo, DeviceManager(activity).getActivationInfo().activationOrder)

        val success = ShadowDialog.getLatestDialog() as AlertDialog
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.getBooleanExtra("payment_success", false))
        assertEquals(orderNo, back.getStringExtra("order_no"))
        assertTrue(activity.isFinishing)
        val returned = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertEquals("✅ 设备已激活", returned.findViewById<TextView>(R.id.tv_activation_status).text.toString())
        assertEquals("支付成功，订单号：$orderNo", returned.findViewById<TextView>(R.id.tv_payment_result).text.toString())
    }

    private fun tick(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Counts dialogs still showing whose message contains the text, so a duplicate dialog would
     * count as 2.
     */
    private fun shownDialogs(message: String) = ShadowDialog.getShownDialogs().count {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(message) == true
    }

    @Test
    fun secondOrderReplacesTheFirstOrdersCheck() {
        server = startPaymentServer()
        click(R.id.btn_pay_alipay)
        awaitStatus("请使用支付宝扫码支付")
        click(R.id.btn_pay_wechat)
        awaitStatus("请使用微信扫码支付")
        server!!.markPaid(PaymentManager(activity).getCurrentOrderNo())
        tick(3)
        awaitStatus("支付成功！正在激活设备...")
        // Further rounds of looper time and real waiting give any check left from the first order
        // a chance to show a second success dialog; exactly one must be showing.
        repeat(3) { tick(3); Thread.sleep(300); tick(0) }
        assertEquals(1, shownDialogs("激活费用支付成功"))
    }

    @Test
    fun networkTimeoutStopsTheCheckWithOneDialog() {
        server = startPaymentServer()
        click(R.id.btn_pay_alipay)
        awaitStatus("请使用支付宝扫码支付")
        server!!.stop()
        server = null
        // The port is now held by a socket that never answers, so every request ends at the
        // client's call timeout.
        withSilentPaymentServer { attempts ->
            tick(3)
            tick(3)
            // Allows up to 70 seconds, since every attempt waits out the ten-second call timeout.
            idleUntil(70) { shownDialogs("已重试3次仍然失败") > 0 }
            Thread.sleep(500)
            tick(0)
            assertEquals(1, shownDialogs("已重试3次仍然失败"))
            // After the failure dialog, no more connections may be made: the attempt count must
            // not change over later ticks.
            val before = attempts.get()
            tick(3)
            Thread.sleep(500)
            assertEquals(before, attempts.get())
        }
    }

    @Test
    fun serverDownFailsOrderCreation() {
        click(R.id.btn_pay_wechat)
        awaitStatus("支付订单创建失败")
    }
}
