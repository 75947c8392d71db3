/*
 * Tests PaymentManager and the device activation queries against a PaymentServer on the configured
 * port. It covers order creation and the pay ID sequence, and status checks before and after
 * markPaid. It also checks how timeout retries are reported, and that several query helpers agree
 * on which of this device's pay IDs is paid.
 */
package com.example.myapplication

import com.example.myapplication.stubs.PaymentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentManagerTest {

    /**
     * Started as a field so each test begins with a running server. Tests that stop it early set
     * it to null, so stopServer skips it.
     */
    private var server: PaymentServer? = startPaymentServer()
    private val manager = PaymentManager(appContext)
    private val deviceId = DeviceManager(appContext).getDeviceId()

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Creates an order and checks that the QR content ends with the stored cloud order ID. Returns
     * the pay ID, which getCurrentOrderNo now holds.
     */
    private fun createOrder(): String {
        val qr = awaitCallback { report ->
            manager.createPayment("19.90", "激活", "alipay", { report(it) }, { report("error: $it") })
        }
        assertEquals("alipay://pay/${manager.getOrderIdByPayId(manager.getCurrentOrderNo())}", qr)
        return manager.getCurrentOrderNo()
    }

    /**
     * Reports the order state on success or the error text on failure, passing the retry settings
     * through.
     */
    private fun status(payId: String, retryCount: Int = 0, maxRetries: Int = 3, seconds: Int = 30) =
        awaitCallback(seconds) { report ->
            manager.checkPaymentStatus(payId, { report(it.data?.state) }, { report(it) }, retryCount, maxRetries)
        }

    @Test
    fun createsOrderAndChecksItsStatus() {
        val payId = createOrder()
        assertEquals(deviceId, payId)
        assertEquals(0, status(payId))
        server!!.markPaid(payId)
        assertEquals(1, status(payId))
        // A pay ID without a stored cloud order ID fails before any request is made.
        assertEquals("未找到对应的云端订单号", status("unknown"))
    }

    @Test
    fun timeoutIsRetriedThenReported() {
        val payId = createOrder()
        server!!.stop()
        server = null
        // With maxRetries 1, the first request and one retry both reach the silent socket. That
        // makes two connections, followed by a timeout message naming one retry.
        withSilentPaymentServer { attempts ->
            assertEquals("网络超时，已重试1次仍然失败", status(payId, maxRetries = 1, seconds = 60))
            assertEquals(2, attempts.get())
        }
    }

    @Test
    fun devicePaymentStatusPrefersLocalOrderThenAsksServer() {
        val check = {
            awaitCallback { report ->
                manager.checkDevicePaymentStatusBody(deviceId, { paid, order -> report(paid to order) }, { report(it) })
            }
        }
        val payId = createOrder()
        assertEquals(false to null, check())

        server!!.stop()
        // With the server down and nothing processed locally, the check reports a connection
        // error. Once the pay ID is marked processed, the local record answers without the server.
        assertEquals("服务器连接失败", check())

        manager.markOrderAsProcessed(payId)
        assertEquals(true to payId, check())
    }

    @Test
    fun ordersAreQueriedByPayId() {
        val payId = createOrder()
        val byCheckOrder = {
            awaitCallback { report -> manager.checkOrderByPayIdBody(payId, { report(it?.state) }, { report(it) }) }
        }
        val byPayment = {
            awaitCallback { report -> manager.checkPaymentByPayIdBody(payId, { paid, _ -> report(paid) }, { report(it) }) }
        }
        assertEquals(0, byCheckOrder())
        assertEquals(false, byPayment())
        server!!.markPaid(payId)
        assertEquals(1, byCheckOrder())
        assertEquals(true, byPayment())

        assertEquals("订单不存在", awaitCallback { report ->
            manager.checkOrderByPayIdBody("unknown", { report(it) }, { report(it) })
        })
        assertEquals("未找到对应的订单记录", awaitCallback { report ->
            manager.checkPaymentByPayIdBody("unknown", { _, _ -> report(null) }, { report(it) })
        })
    }

    @Test
    fun deviceActivationQueriesFindThePaidOrder() {
        val queries = listOf<suspend ((Any?) -> Unit) -> Unit>(
            { report -> checkDeviceActivationByDeviceIdCoroutine(deviceId, manager, { found, payId, _ -> report(found to payId) }, report) },
            { report -> checkDeviceActivationByDeviceIdOptimized(deviceId, manager, { found, payId, _ -> report(found to payId) }, report) },
            { report -> checkDeviceActivationFromServer(manager, deviceId, { found, paid -> report(found to paid.singleOrNull()) }, report) },
            { report -> PayIdStatusCheck(deviceId, manager, { paid -> report(paid.isNotEmpty() to paid.singleOrNull()) }, report)() }
        )
        createOrder()
        val second = createOrder()
        // The second order of a device takes the _1 suffix, so the query helpers must look beyond
        // the bare device ID to find it.
        assertEquals("${deviceId}_1", second)
        // Each helper reports a found flag and at most one paid pay ID; all must agree before and
        // after payment.
        for (query in queries) assertEquals(false to null, awaitCallback(call = query))

        server!!.markPaid(second)
        for (query in queries) assertEquals(true to second, awaitCallback(call = query))
    }
}
