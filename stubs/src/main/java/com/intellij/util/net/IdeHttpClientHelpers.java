// Stand-in for the host's proxy helpers for Apache HttpClient 4: the proxy comes from the JVM's
// http.proxyHost/http.proxyPort (and http.proxyUser/http.proxyPassword) system properties.
package com.intellij.util.net;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;

public final class IdeHttpClientHelpers {
  private IdeHttpClientHelpers() {}

  public static final class ApacheHttpClient4 {
    private ApacheHttpClient4() {}

    private static String proxyHost(String authority) {
      String host = System.getProperty("http.proxyHost");
      String exceptions = System.getProperty("http.nonProxyHosts", "");
      return host == null || host.isEmpty() || (authority != null && exceptions.contains(authority)) ? null : host;
    }

    public static void setProxyForUrlIfEnabled(RequestConfig.Builder builder, String authority) {
      String host = proxyHost(authority);
      if (host != null) builder.setProxy(new HttpHost(host, Integer.parseInt(System.getProperty("http.proxyPort", "80"))));
    }

    public static void setProxyCredentialsForUrlIfEnabled(CredentialsProvider provider, String authority) {
      String host = proxyHost(authority);
      String user = System.getProperty("http.proxyUser");
      if (host != null && user != null) {
        provider.setCredentials(new AuthScope(host, Integer.parseInt(System.getProperty("http.proxyPort", "80"))),
                                new UsernamePasswordCredentials(user, System.getProperty("http.proxyPassword", "")));
      }
    }
  }
}
