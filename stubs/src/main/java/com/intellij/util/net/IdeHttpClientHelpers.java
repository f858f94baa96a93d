// Stand-in for the host's proxy helpers for Apache HttpClient 4: they apply the stand-in proxy
// settings (HttpConfigurable) to a request configuration and a credentials provider.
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

    private static boolean isProxyEnabled(HttpConfigurable settings, String authority) {
      return settings.isHttpProxyEnabledForUrl("http://" + authority);
    }

    public static void setProxyForUrlIfEnabled(RequestConfig.Builder builder, String authority) {
      HttpConfigurable settings = HttpConfigurable.getInstance();
      if (isProxyEnabled(settings, authority)) builder.setProxy(new HttpHost(settings.PROXY_HOST, settings.PROXY_PORT));
    }

    public static void setProxyCredentialsForUrlIfEnabled(CredentialsProvider provider, String authority) {
      HttpConfigurable settings = HttpConfigurable.getInstance();
      String login = settings.getProxyLogin();
      if (isProxyEnabled(settings, authority) && login != null) {
        String password = settings.getPlainProxyPassword();
        provider.setCredentials(new AuthScope(settings.PROXY_HOST, settings.PROXY_PORT),
                                new UsernamePasswordCredentials(login, password == null ? "" : password));
      }
    }
  }
}
