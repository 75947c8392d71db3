/*
 * Talks to the payment server through a Retrofit ApiService and keeps order records for each
 * device in the payment_orders preferences. createPayment picks a pay ID from the device ID and
 * creates the order. On success it stores the current pay ID, that pay ID's cloud order ID and the
 * raised order count. checkPaymentStatus later maps a pay ID back to that stored cloud ID before
 * querying the server. createPayment does its network work on the IO dispatcher and calls its
 * callbacks on the main thread.
 */
package com.example.myapplication

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 支付管理：在支付服务器上创建订单、查询订单状态，并在本地记录设备的订单
 */
class PaymentManager(private val context: Context) {

    companion object {
        private const val TAG = "PaymentManager"
        private const val PREF_NAME = "payment_orders"
        private const val KEY_CURRENT_ORDER = "current_order_no"
        private const val KEY_PROCESSED_ORDERS = "processed_orders"
        private const val KEY_ORDER_COUNT = "order_count_"
        private const val KEY_ORDER_ID = "order_id_"
        /**
         * Number of suffixed pay IDs; together with the bare device ID, each device has six pay
         * IDs.
         */
        private const val PAY_ID_SUFFIXES = 5
        private const val TIMEOUT_SECONDS = 10L
    }

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The base URL comes from the payment_server_url string resource, and Gson maps the JSON
     * bodies onto the response classes.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.payment_server_url))
        .client(
            // 只限整个请求的时长：超时总以 "timeout" 报出，handleStatusRequestFailure 据此重试
            OkHttpClient.Builder()
                .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(0, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * 创建支付订单，成功时在主线程把支付链接（二维码内容）交给 onSuccess
     */
    fun createPayment(
        amount: String,
        subject: String,
        paymentType: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = DeviceManager(context).getDeviceId()
                val orderCount = prefs.getInt(KEY_ORDER_COUNT + deviceId, 0)
                // 订单号依次取设备ID及其+1到+5后缀，之后循环使用，查询时都能覆盖
                val payId = generatePossiblePayIds(deviceId)[orderCount % (PAY_ID_SUFFIXES + 1)]
                Log.d(TAG, "创建订单: payId=$payId, 类型=$paymentType, 金额=$amount")

                val response = apiService.createOrder(payId, paymentType, amount, subject)
                val result = response.body()
                val order = result?.data
                // All three checks must pass before anything is stored. On failure the count stays
                // the same, so the next attempt reuses the same pay ID.
                if (response.isSuccessful && result?.code == 1 && order?.payUrl != null) {
                    prefs.edit()
                        .putString(KEY_CURRENT_ORDER, payId)
                        .putString(KEY_ORDER_ID + payId, order.orderId)
                        .putInt(KEY_ORDER_COUNT + deviceId, orderCount + 1)
                        .apply()
                    withContext(Dispatchers.Main) { onSuccess(order.payUrl) }
                } else {
                    withContext(Dispatchers.Main) {
                        // A non-2xx reply leaves body() null, so the HTTP code is shown. A 2xx
                        // reply with another code shows the server's msg.
                        onError(result?.msg ?: "创建订单失败 - HTTP ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "创建订单失败", e)
                // Transport failures, including the ten-second call timeout, and body conversion
                // errors all end here.
                withContext(Dispatchers.Main) { onError("创建订单失败: ${e.message}") }
            }
        }
    }

    /**
     * Returns an empty string, not null, when no order has been created yet.
     */
    fun getCurrentOrderNo(): String = prefs.getString(KEY_CURRENT_ORDER, "") ?: ""

    /**
     * 查询订单支付状态；网络超时时由 handleStatusRequestFailure 重试
     */
    fun checkPaymentStatus(
        outTradeNo: String,
        onSuccess: (OrderQueryResponse) -> Unit,
        onError: (String) -> Unit,
        retryCount: Int = 0,
        maxRetries: Int = 3
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // Only pay IDs whose creation succeeded have a stored cloud ID. Any other pay ID is
            // reported without a network call.
            val orderId = getOrderIdByPayId(outTradeNo)
            if (orderId == null) {
                reportMissingCloudOrder(onError)
                return@launch
            }
            // Only the request itself is guarded. Its failure goes to handleStatusRequestFailure
            // together with the retry counters and both callbacks.
            val response = try {
                apiService.getOrder(orderId)
            } catch (e: Exception) {
                Log.e(TAG, "查询支付状态失败: $outTradeNo", e)
                handleStatusRequestFailure(e, retryCount, maxRetries, onError, outTradeNo, onSuccess)
                return@launch
            }
            handleStatusResponse(response, onError, onSuccess)
        }
    }

    /**
     * 记录已处理（已支付并激活）的订单
     */
    fun markOrderAsProcessed(orderNo: String) {
        // The plus builds a new set, leaving the instance read from preferences unchanged. Adding
        // a pay ID that is already present changes nothing.
        val processed = prefs.getStringSet(KEY_PROCESSED_ORDERS, emptySet()).orEmpty() + orderNo
        prefs.edit().putStringSet(KEY_PROCESSED_ORDERS, processed).apply()
    }

    /**
     * 本设备已处理的订单号，没有时为 null
     */
    fun checkLocalDeviceOrders(deviceId: String): String? {
        val processed = prefs.getStringSet(KEY_PROCESSED_ORDERS, emptySet()).orEmpty()
        // Only pay IDs this device has created are checked, in creation order. With a count of 2
        // the candidates are deviceId and deviceId_1. A count above six is capped by take at all
        // six.
        return getDevicePayIds(deviceId).firstOrNull { it in processed }
    }

    /**
     * 支付服务器是否在线
     */
    suspend fun checkServerStatus(): Boolean = try {
        val response = apiService.getState()
        // True only for a 2xx reply whose body has code 1. Any thrown exception counts as offline.
        response.isSuccessful && response.body()?.code == 1
    } catch (e: Exception) {
        Log.e(TAG, "查询服务器状态失败", e)
        false
    }

    /**
     * 本设备创建过的订单号
     */
    fun getDevicePayIds(deviceId: String): List<String> =
        generatePossiblePayIds(deviceId).take(prefs.getInt(KEY_ORDER_COUNT + deviceId, 0))

    /**
     * 设备可能的订单号：设备ID，以及+1到+5后缀
     */
    fun generatePossiblePayIds(deviceId: String): List<String> =
        listOf(deviceId) + (1..PAY_ID_SUFFIXES).map { "${deviceId}_$it" }

    /**
     * Returns null when createPayment never succeeded for this pay ID.
     */
    fun getOrderIdByPayId(payId: String): String? = prefs.getString(KEY_ORDER_ID + payId, null)
}
