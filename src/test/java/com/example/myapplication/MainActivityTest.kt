/*
 * Tests MainActivity: the activation label before and after activation, the three buttons each
 * starting their page, and the recommendation page opening. It also checks the payment result text
 * taken from launch extras or from the myapp deep link.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsActivationAndLeadsToEachPage() {
        // The controller is kept so the activity can be paused and resumed later in the same test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals("🔒 设备未激活", main.text(R.id.tv_activation_status))

        val pages = mapOf(
            R.id.btn_activate to PaymentActivity::class.java,
            R.id.btn_customer_service to CustomerServiceActivity::class.java,
            R.id.btn_recommendation to RecommendationActivity::class.java
        )
        // nextStartedActivity removes each started intent as it is read, so every click is checked
        // against its own page.
        for ((button, page) in pages) {
            main.findViewById<TextView>(button).performClick()
            assertEquals(page.name, shadowOf(main).nextStartedActivity.component?.className)
        }

        // Activation is written straight through DeviceManager; only the pause and resume make
        // onResume read it again.
        DeviceManager(main).setActivated(true, "ORDER-1")
        controller.pause().resume()
        assertEquals("✅ 设备已激活", main.text(R.id.tv_activation_status))
    }

    @Test
    fun recommendationPageOpens() {
        val page = Robolectric.buildActivity(RecommendationActivity::class.java).setup().get()
        assertFalse(page.isFinishing)
    }

    @Test
    fun showsPaymentOutcomeFromExtrasAndDeepLink() {
        val extras = Intent(appContext, MainActivity::class.java)
            .putExtra("payment_success", true)
            .putExtra("order_no", "ORDER-2")
        val main = Robolectric.buildActivity(MainActivity::class.java, extras).setup().get()
        assertEquals("支付成功，订单号：ORDER-2", main.text(R.id.tv_payment_result))

        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://payment/success?order_no=ORDER-3"))
        // Confirms the manifest routes this URI to MainActivity before building the activity from
        // it directly.
        assertEquals(MainActivity::class.java.name, deepLink.resolveActivity(appContext.packageManager)?.className)
        val linked = Robolectric.buildActivity(MainActivity::class.java, deepLink).setup().get()
        assertEquals("支付成功，订单号：ORDER-3", linked.text(R.id.tv_payment_result))
    }
}
