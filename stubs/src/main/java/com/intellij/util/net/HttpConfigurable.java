// Stand-in for the host's proxy settings, filled from the JVM's http.proxyHost / socksProxyHost system properties.
package com.intellij.util.net;

public class HttpConfigurable {
  private static final HttpConfigurable INSTANCE = new HttpConfigurable();

  public boolean USE_HTTP_PROXY;
  public boolean PROXY_TYPE_IS_SOCKS;
  public String PROXY_HOST = "";
  public int PROXY_PORT = 80;
  public String PROXY_EXCEPTIONS = "";
  private String proxyLogin;
  private String proxyPassword;

  public HttpConfigurable() {
    String socks = System.getProperty("socksProxyHost");
    String http = System.getProperty("http.proxyHost");
    if (socks != null && !socks.isEmpty()) {
      USE_HTTP_PROXY = true;
      PROXY_TYPE_IS_SOCKS = true;
      PROXY_HOST = socks;
      PROXY_PORT = Integer.parseInt(System.getProperty("socksProxyPort", "1080"));
    }
    else if (http != null && !http.isEmpty()) {
      USE_HTTP_PROXY = true;
      PROXY_HOST = http;
      PROXY_PORT = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
    }
    PROXY_EXCEPTIONS = System.getProperty("http.nonProxyHosts", "").replace('|', ',');
    proxyLogin = System.getProperty("http.proxyUser");
    proxyPassword = System.getProperty("http.proxyPassword");
  }

  public static HttpConfigurable getInstance() { return INSTANCE; }

  public boolean isHttpProxyEnabledForUrl(String url) {
    if (!USE_HTTP_PROXY) return false;
    String host = java.net.URI.create(url).getHost();
    for (String pattern : PROXY_EXCEPTIONS.split(",")) {
      String p = pattern.trim();
      if (p.isEmpty()) continue;
      if (host != null && (p.startsWith("*") ? host.endsWith(p.substring(1)) : host.equals(p))) return false;
    }
    return true;
  }

  public String getProxyLogin() { return proxyLogin; }

  public String getPlainProxyPassword() { return proxyPassword; }
}
