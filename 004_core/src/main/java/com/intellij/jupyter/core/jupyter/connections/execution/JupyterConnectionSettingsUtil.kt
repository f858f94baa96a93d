/*
 * Decides whether a server counts as remote. Managed server configs never count as remote.
 * Configured ones count as remote unless isLocal holds. A connection is local when its URI host
 * resolves to a wildcard or loopback address.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import java.net.InetAddress
import java.net.UnknownHostException

val JupyterServerConfig.isRemote: Boolean 
  get() = when (this) {
    is JupyterManagedServerConfig -> false
    is JupyterConfiguredServerConfig -> !isLocal
  }

val JupyterConnectionParameters.isLocal: Boolean get() {
  try {
    // The name may be resolved through DNS, so this getter can block.
    val address = InetAddress.getByName(uri.host)
    val isLocal = address.isAnyLocalAddress || address.isLoopbackAddress
    return isLocal
  }
  catch (e: Exception) {
    // Only an unknown host or a security refusal makes the host non-local. For example,
    // "localhost" is loopback, so it gives true, while an unresolvable name gives false. Any other
    // exception is rethrown.
    when (e) {
      is UnknownHostException, is SecurityException -> {
        return false
      }
      else -> throw e
    }
  }
}
