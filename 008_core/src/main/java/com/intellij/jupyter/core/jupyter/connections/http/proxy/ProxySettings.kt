/*
 * Holds one proxy's type, address, credentials and exception list, and converts the type and
 * address into a java.net.Proxy.
 */
package com.intellij.jupyter.core.jupyter.connections.http.proxy

import com.intellij.credentialStore.Credentials
import java.net.InetSocketAddress
import java.net.Proxy

data class ProxySettings(
  val type: ProxyType,
  val host: String,
  val port: Int,
  val credentials: Credentials?,
  val ignoreHosts: String? = null
) {
  fun toJavaProxy(): Proxy {
    val type = when (type) {
      ProxyType.HTTP -> Proxy.Type.HTTP
      ProxyType.SOCKS -> Proxy.Type.SOCKS
    }
    // Credentials and ignoreHosts are not carried into the returned Proxy.
    return Proxy(type, InetSocketAddress(host, port))
  }
}
