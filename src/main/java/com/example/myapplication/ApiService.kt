package com.example.myapplication

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

// 支付服务器接口
interface ApiService {

    // 创建订单：payId 为商户订单号，返回云端订单号和支付链接
    @FormUrlEncoded
    @POST("createOrder")
    suspend fun createOrder(
        @Field("payId") payId: String,
        @Field("type") type: String,
        @Field("price") price: String,
        @Field("param") param: String
    ): Response<OrderQueryResponse>

    // 通过云端订单号查询订单
    @GET("getOrder")
    suspend fun getOrder(@Query("orderId") orderId: String): Response<OrderQueryResponse>

    // 通过商户订单号查询订单
    @GET("getOrderByPayId")
    suspend fun getOrderByPayId(@Query("payId") payId: String): Response<OrderQueryResponse>

    // 通过商户订单号检测订单状态
    @GET("checkOrder")
    suspend fun checkOrderByPayId(@Query("payId") payId: String): Response<CheckOrderResponse>

    // 服务器状态
    @GET("getState")
    suspend fun getState(): Response<StateResponse>
}
