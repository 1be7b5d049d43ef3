// Stand-in for React Native's ReactHost (a host part): a plain host that keeps the package list it was
// handed; everything else it would do needs the JavaScript engine, and throws.
package com.garsavan.mobile.host

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import java.lang.reflect.Proxy

class StandInReactHost(val packages: List<ReactPackage>) : ReactHost by unsupported() {
  private companion object {
    /**
     * Every member throws, even getters such as currentReactContext that ReactHost lets return
     * null.
     */
    fun unsupported(): ReactHost =
      Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, method, _ ->
        throw UnsupportedOperationException("${method.name} needs React Native's JavaScript engine")
      } as ReactHost
  }
}
