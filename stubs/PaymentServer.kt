/*
 * Stand-in for the payment server (a billing service, not rebuilt here): a small HTTP server on
 * this machine with its orders in memory, serving the endpoints that ApiService declares. It makes
 * order ids and pay URLs, keeps the orders and answers their state and its own. Every order stays
 * unpaid: only a test's own in-process call to markPaid() pays one; no HTTP route does.
 */
package com.example.myapplication.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong

class PaymentServer private constructor(private val server: HttpServer) {

    private class Order(
        val payId: String,
        val orderId: String,
        val payType: String,
        val price: String,
        val param: String,
        val payUrl: String,
        var state: Int = 0
    )

    private val gson = Gson()
    private val nextId = AtomicLong(System.currentTimeMillis())
    private val orders = mutableMapOf<String, Order>()      // by orderId
    private val latestByPayId = mutableMapOf<String, Order>()
    private var lastPay = "0"

    init {
        server.createContext("/createOrder") { reply(it) { p -> createOrder(p) } }
        server.createContext("/getOrder") { reply(it) { p -> orderReply(orders[p["orderId"]]) } }
        server.createContext("/getOrderByPayId") { reply(it) { p -> orderReply(latestByPayId[p["payId"]]) } }
        server.createContext("/checkOrder") { reply(it) { p -> checkOrder(latestByPayId[p["payId"]]) } }
        server.createContext("/getState") {
            reply(it) {
                result(1, "成功", mapOf("lastpay" to lastPay, "lastheart" to "${System.currentTimeMillis() / 1000}", "state" to "1"))
            }
        }
        server.start()
    }

    /** The test's own call: the latest order under this pay id is paid. */
    @Synchronized
    fun markPaid(payId: String) {
        latestByPayId.getValue(payId).state = 1
        lastPay = "${System.currentTimeMillis() / 1000}"
    }

    fun stop() = server.stop(0)

    private fun createOrder(p: Map<String, String>): Map<String, Any?> {
        val payId = p["payId"].orEmpty()
        val type = p["type"].orEmpty()
        val price = p["price"]
        if (payId.isEmpty() || type.isEmpty() || price?.toBigDecimalOrNull() == null) {
            return result(-1, "请传入商户订单号、支付方式和金额", null)
        }
        val orderId = "${nextId.incrementAndGet()}"
        // A pay id may be used again: it then names its newest order.
        val order = Order(payId, orderId, type, price, p["param"].orEmpty(), "$type://pay/$orderId")
        orders[orderId] = order
        latestByPayId[payId] = order
        return orderReply(order)
    }

    private fun orderReply(order: Order?) =
        if (order == null) result(-1, "订单不存在", null) else result(1, "成功", order)

    private fun checkOrder(order: Order?) =
        if (order == null) result(-1, "订单不存在", null)
        else result(1, "成功", mapOf("state" to order.state, "jumpUrl" to null))

    private fun result(code: Int, msg: String, data: Any?) = mapOf("code" to code, "msg" to msg, "data" to data)

    private fun reply(exchange: HttpExchange, handle: (Map<String, String>) -> Map<String, Any?>) {
        try {
            val query = listOfNotNull(exchange.requestURI.rawQuery, exchange.requestBody.readBytes().decodeToString())
            val params = query.flatMap { it.split("&") }.filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val body = synchronized(this) { gson.toJson(handle(params)) }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    companion object {
        fun start(port: Int) =
            PaymentServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))
    }
}
