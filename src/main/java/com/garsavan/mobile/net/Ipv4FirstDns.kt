package com.garsavan.mobile.net

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * A {@link Dns} that asks the system resolver and then reorders the
 * results IPv4-first, so the connect loop tries IPv4 addresses before
 * any others.
 *
 * This only reorders; if the host has no IPv4 address at all the list
 * is still returned (IPv6-only) and the connect proceeds normally.
 */
class Ipv4FirstDns : Dns {
    /**
     * compareBy on a Boolean puts false (IPv4) before true, and sortedWith is stable. For example,
     * [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val addrs = Dns.SYSTEM.lookup(hostname)
        // partition-stable: Inet4Address first, everything else after,
        // preserving the resolver's original order within each group.
        return addrs.sortedWith(compareBy { it !is Inet4Address })
    }
}
