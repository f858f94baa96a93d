// Stand-in for the host's HTTP proxy settings page.
package com.intellij.util.net;

import com.intellij.openapi.options.Configurable;

public class HttpProxyConfigurable implements Configurable {
  @Override
  public String getDisplayName() { return "HTTP Proxy"; }
}
