/*
 * Tests DeviceManager under Robolectric. It covers the device ID derived from ANDROID_ID and the
 * activation record's set, read and clear cycle, including its default order labels.
 */
package com.example.myapplication

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {

    private val deviceManager = DeviceManager(appContext)

    @Test
    fun deviceIdIsMd5OfAndroidId() {
        // Fixes ANDROID_ID so the expected hex digest is deterministic.
        Settings.Secure.putString(appContext.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        assertEquals("900150983cd24fb0d6963f7d28e17f72", deviceManager.getDeviceId())
    }

    @Test
    fun setsReadsAndClearsActivation() {
        assertFalse(deviceManager.isActivated())

        // Without an order number the record takes a default label. Passing one replaces it, and
        // clearing resets the label and sets the time to zero.
        deviceManager.setActivated(true)
        assertEquals("免费激活", deviceManager.getActivationInfo().activationOrder)

        deviceManager.setActivated(true, "ORDER-1")
        val info = deviceManager.getActivationInfo()
        assertTrue(info.isActivated)
        assertEquals("ORDER-1", info.activationOrder)
        assertEquals(deviceManager.getDeviceId(), info.deviceId)
        assertTrue(info.activationTime > 0)

        deviceManager.clearActivation()
        assertFalse(deviceManager.isActivated())
        assertEquals("未激活", deviceManager.getActivationInfo().activationOrder)
        assertEquals(0L, deviceManager.getActivationInfo().activationTime)
    }
}
