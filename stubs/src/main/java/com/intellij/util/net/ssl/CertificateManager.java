// Stand-in for the host's certificate manager: an SSL context over the trust manager.
package com.intellij.util.net.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import java.security.GeneralSecurityException;

public final class CertificateManager {
  private static final CertificateManager INSTANCE = new CertificateManager();
  private final ConfirmingTrustManager trustManager = new ConfirmingTrustManager();
  private volatile SSLContext sslContext;

  public static CertificateManager getInstance() { return INSTANCE; }

  public ConfirmingTrustManager getTrustManager() { return trustManager; }

  public SSLContext getSslContext() {
    if (sslContext == null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, null);
        sslContext = context;
      }
      catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
    return sslContext;
  }
}
