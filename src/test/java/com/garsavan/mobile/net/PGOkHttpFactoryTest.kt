/*
 * These tests check the client that OkHttpClientProvider makes through the app's factory, and the
 * Ipv4FirstDns ordering. The cache test counts how often a local JDK HttpServer is reached, so a
 * response served from the cache can be told apart from one served by the network.
 */
package com.garsavan.mobile.net

import com.facebook.react.modules.network.OkHttpClientProvider
import com.sun.net.httpserver.HttpServer
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PGOkHttpFactoryTest {

  @Test
  fun secondGetIsAnsweredFromTheHttpCache() {
    val hits = AtomicInteger()
    // Port 0 lets the system choose a free port on the loopback address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/fare") { exchange ->
      hits.incrementAndGet()
      val body = "fare 12".toByteArray()
      // max-age=60 lets OkHttp answer a repeat of this GET from its cache for 60 seconds without
      // asking the server.
      exchange.responseHeaders.add("Cache-Control", "max-age=60")
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val client = OkHttpClientProvider.createClient()
      assertEquals(10_000, client.connectTimeoutMillis)
      val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/fare").build()
      // Reading the body to the end before use closes the response is what lets OkHttp commit the
      // entry to its cache.
      client.newCall(request).execute().use {
        assertEquals("fare 12", it.body!!.string())
        assertNull(it.cacheResponse)
      }
      client.newCall(request).execute().use {
        assertEquals("fare 12", it.body!!.string())
        assertNotNull(it.cacheResponse)
        assertNull(it.networkResponse)
      }
      // One hit shows that only the first request reached the server.
      assertEquals(1, hits.get())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun lookupListsIpv4First() {
    val addresses = Ipv4FirstDns().lookup("localhost")
    val isV4 = addresses.map { it is Inet4Address }
    // sortedDescending puts true before false, so the lists match only if every IPv4 address comes
    // before any IPv6 one. first() being true needs at least one IPv4 address.
    assertEquals(isV4.sortedDescending(), isV4)
    assertEquals(true, isV4.first())
  }
}
