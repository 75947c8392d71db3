/*
 * Drives DebugActivity through its root layout, reading views by position and label; the first
 * view shows the status. Manual activation through a text dialog stores the typed order number, or
 * a generated one when the field is empty. Clearing resets activation, and the back entry finishes
 * the page.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    private val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
    /**
     * Direct children of the activity's root layout, in order; views[0] is the status text.
     */
    private val views = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).childViews
    private val status get() = (views[0] as TextView).text.toString()
    private val deviceManager = DeviceManager(activity)

    /**
     * Clicks the view with this label, types into the dialog's text field if given, and confirms.
     * It then drains the main looper so the resulting updates are visible.
     */
    private fun press(label: String, typed: String? = null) {
        views.first { it is TextView && it.text == label }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (typed != null) dialog.window!!.decorView.findEditText()!!.setText(typed)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search of the dialog's view tree for the first EditText.
     */
    private fun View.findEditText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.childViews?.firstNotNullOfOrNull { it.findEditText() }

    @Test
    fun activatesManuallyAndClears() {
        assertTrue(status.startsWith("🔒 设备未激活"))

        press("手动激活设备", "ORDER-9")
        assertEquals("ORDER-9", deviceManager.getActivationInfo().activationOrder)
        assertTrue(status, status.contains("订单号: ORDER-9"))

        // An empty entry makes the activity generate an order label: the 手动激活_ prefix followed by
        // digits.
        press("手动激活设备", "")
        assertTrue(deviceManager.getActivationInfo().activationOrder.matches(Regex("手动激活_\\d+")))

        press("清除激活状态")
        assertFalse(deviceManager.isActivated())
        assertTrue(status.startsWith("🔒 设备未激活"))

        views.first { it is TextView && it.text == "返回主界面" }.performClick()
        assertTrue(activity.isFinishing)
    }
}
