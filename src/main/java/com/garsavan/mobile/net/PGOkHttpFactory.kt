package com.garsavan.mobile.net

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * PGOkHttpFactory — the app's OkHttp client for RN's networking stack.
 *
 * Builds on {@code OkHttpClientProvider}'s default builder and adds a
 * 10 MB HTTP cache, IPv4-first resolution via {@link Ipv4FirstDns} and
 * a 10-second connect timeout.
 */
class PGOkHttpFactory(private val context: Context) : OkHttpClientFactory {

    /**
     * Held by the factory and created lazily, so every client built here shares one Cache over the
     * same directory rather than opening another instance on it.
     */
    private val cache: Cache by lazy {
        Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024) // 10 MB
    }

    /**
     * These three settings are applied after the default builder's own, so they take precedence
     * for cache, DNS and connect timeout.
     */
    override fun createNewNetworkModuleClient(): OkHttpClient {
        // Start from RN's default client builder, then layer on our DNS
        // + cache + connect-timeout.
        val builder = OkHttpClientProvider.createClientBuilder()
            .cache(cache)
            .dns(Ipv4FirstDns())
            .connectTimeout(10, TimeUnit.SECONDS)
        return builder.build()
    }
}
