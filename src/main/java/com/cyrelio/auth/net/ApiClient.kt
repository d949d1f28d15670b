/*
 * Builds one networking stack: a lazily created OkHttpClient whose first interceptor appends
 * signature query parameters to chosen endpoints, and a Retrofit instance over it that turns
 * ApiService into JSON calls against BASE_URL. Nothing is built until api or sharedOkHttp is first
 * read.
 */
package com.cyrelio.auth.net

import android.util.Log

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val BASE_URL = "https://api.authapp.example/open/auth-app/"

    // 参与签名的接口（后缀匹配）
    private val signedPaths = setOf("create-recharge", "query-recharge")
    private const val TAG = "AuthNet"

    /**
     * 签名拦截器：对参与签名的接口自动追加 app_key / timestamp / nonce / sign 查询参数。
     */
    private val signInterceptor = Interceptor { chain ->
        val req = chain.request()
        // Only the last path segment is compared, and exactly: for .../auth-app/create-recharge it
        // yields create-recharge, while a trailing slash gives an empty segment and skips signing.
        val path = req.url.encodedPath.substringAfterLast('/')
        if (signedPaths.contains(path)) {
            val p = AuthSign.buildQueryParams()
            val newUrl = req.url.newBuilder().apply {
                for ((k, v) in p) addQueryParameter(k, v)
            }.build()
            chain.proceed(req.newBuilder().url(newUrl).build())
        } else {
            chain.proceed(req)
        }
    }

    private val okHttp: OkHttpClient by lazy {
        val log = HttpLoggingInterceptor { msg -> Log.d(TAG, msg) }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .addInterceptor(signInterceptor)
            .addInterceptor(log)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** 暴露带签名拦截器的共享 OkHttpClient */
    val sharedOkHttp: OkHttpClient get() = okHttp

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    val api: ApiService by lazy { retrofit.create(ApiService::class.java) }
}
