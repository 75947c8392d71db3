/*
 * Shared test helpers: the application context and the payment server port taken from the
 * configured URL. They start a PaymentServer or a socket that never answers on that port. They
 * also run the main looper until a condition holds or a callback result arrives.
 */
package com.example.myapplication

import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.example.myapplication.stubs.PaymentServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

val appContext: android.app.Application get() = RuntimeEnvironment.getApplication()

/** The port of the payment server setting, where the tests start the stand-in. */
val paymentServerPort: Int get() = Uri.parse(appContext.getString(R.string.payment_server_url)).port

fun startPaymentServer(): PaymentServer = PaymentServer.start(paymentServerPort)

/** Holds the payment server's port with a socket that accepts and never answers, counting connections. */
fun withSilentPaymentServer(block: (attempts: AtomicInteger) -> Unit) {
    val attempts = AtomicInteger()
    ServerSocket(paymentServerPort, 50, InetAddress.getLoopbackAddress()).use { silent ->
        thread(isDaemon = true) { runCatching { while (true) silent.accept().also { attempts.incrementAndGet() } } }
        block(attempts)
    }
}

/** Runs the main looper, as the app's main thread would, until [done] holds. */
fun idleUntil(seconds: Int = 30, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    // Fails with timed out after the given seconds. The sleep between rounds lets background
    // threads post their results.
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts [call] from a caller's coroutine and returns what it hands to its callback. */
fun awaitCallback(seconds: Int = 30, call: suspend (report: (Any?) -> Unit) -> Unit): Any? {
    val results = mutableListOf<Any?>()
    // Starting on the IO dispatcher keeps the test thread free to idle the main looper, so
    // callbacks posted there run inside idleUntil.
    CoroutineScope(Dispatchers.IO).launch { call { results.add(it) } }
    idleUntil(seconds) { results.isNotEmpty() }
    // single fails the test if the callback reported more than once before this point.
    return results.single()
}

val android.view.ViewGroup.childViews: List<android.view.View> get() = (0 until childCount).map { getChildAt(it) }
