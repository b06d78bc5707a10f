package com.evdaro.wallet.crypto

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * One shared [OkHttpClient], created lazily and reused across calls, with
 * connect/read/write timeouts and retry on connection failure.
 */
object SharedHttpClient {
    /**
     * Lazy init is synchronized by default, so concurrent first calls still share one client.
     */
    val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
