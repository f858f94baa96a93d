/*
 * Reads the IDE's global proxy configuration and turns it into a ProxySettings for a given URI. It
 * returns null when the IDE would not proxy that URI.
 */
package com.intellij.jupyter.core.jupyter.connections.http.proxy

import com.intellij.credentialStore.Credentials
import com.intellij.util.net.HttpConfigurable
import java.net.URI

object JupyterSystemProxy {

  fun getIdeaProxySettings(uri: URI): ProxySettings? {
    val httpConfigurable = HttpConfigurable.getInstance()
    // The check is made per URI, so a host the IDE excludes from proxying gets no settings.
    if (!httpConfigurable.isHttpProxyEnabledForUrl(uri.toString())) {
      return null
    }
    return ProxySettings(
      type = when {
        httpConfigurable.PROXY_TYPE_IS_SOCKS -> ProxyType.SOCKS
        else -> ProxyType.HTTP
      },
      host = httpConfigurable.PROXY_HOST.trim(),
      port = httpConfigurable.PROXY_PORT,
      credentials = Credentials(
        httpConfigurable.proxyLogin,
        httpConfigurable.plainProxyPassword,
      ),
      ignoreHosts = httpConfigurable.PROXY_EXCEPTIONS,
    )
  }
}
