/*
 * Tests the customer service page. A long press on the QR image copies the support ID to the
 * clipboard, and the FAQ card opens FAQActivity. The open button picks its target by what the
 * package manager can resolve: the web store page, then the market link, then the app itself.
 */
package com.example.myapplication

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerServiceActivityTest {

    /**
     * Each test builds its own activity, since JUnit creates a new test instance for every test
     * method.
     */
    private val activity = Robolectric.buildActivity(CustomerServiceActivity::class.java).setup().get()

    @Test
    fun longPressCopiesWechatIdAndFaqCardOpensFaq() {
        activity.findViewById<android.widget.ImageView>(R.id.wechat_qr_code).performLongClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("support_demo_id", clipboard.primaryClip?.getItemAt(0)?.text.toString())

        activity.findViewById<CardView>(R.id.card_faq).performClick()
        assertEquals(FAQActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun openWechatFallsBackToMarketThenWebPage() {
        // With checkActivities on, Robolectric throws when an intent resolves to no registered
        // activity, so only resolvable targets can be started.
        shadowOf(appContext).checkActivities(true)
        val packageManager = shadowOf(appContext.packageManager)
        // Registers an activity whose VIEW filter accepts the given scheme, making intents with
        // that scheme resolvable.
        fun handles(scheme: String) {
            val handler = ComponentName("handler.$scheme", "Handler")
            packageManager.addActivityIfNotPresent(handler)
            packageManager.addIntentFilterForActivity(handler, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        fun openWechat(): Intent {
            activity.findViewById<Button>(R.id.btn_open_wechat).performClick()
            return shadowOf(activity).nextStartedActivity
        }

        // Handlers are added one at a time. With only https, the web store page opens. Once market
        // is added, the market link wins. Once the app's own launcher activity exists, it is
        // started directly.
        handles("https")
        assertEquals("https://play.google.com/store/apps/details?id=com.tencent.mm", openWechat().dataString)
        handles("market")
        assertEquals("market://details?id=com.tencent.mm", openWechat().dataString)
        packageManager.addActivityIfNotPresent(ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"))
        assertEquals("com.tencent.mm.ui.LauncherUI", openWechat().component?.className)
    }
}
