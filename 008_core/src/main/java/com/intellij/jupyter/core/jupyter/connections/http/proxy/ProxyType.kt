/*
 * The two proxy kinds that ProxySettings maps onto java.net.Proxy types.
 */
package com.intellij.jupyter.core.jupyter.connections.http.proxy

enum class ProxyType {
  HTTP,
  SOCKS
}
