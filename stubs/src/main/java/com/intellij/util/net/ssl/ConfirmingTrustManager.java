// Stand-in for the host's trust manager: the JVM's default trust store; the strategy for untrusted certificates is per thread.
package com.intellij.util.net.ssl;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ConfirmingTrustManager implements X509TrustManager {
  public final ThreadLocal<UntrustedCertificateStrategy> myUntrustedCertificateStrategy =
    ThreadLocal.withInitial(() -> UntrustedCertificateStrategy.ASK_USER);
  private final X509TrustManager system;

  public ConfirmingTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore)null);
      X509TrustManager found = null;
      for (TrustManager m : factory.getTrustManagers()) if (m instanceof X509TrustManager) found = (X509TrustManager)m;
      system = found;
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { system.checkClientTrusted(chain, authType); }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (myUntrustedCertificateStrategy.get() == UntrustedCertificateStrategy.ACCEPT) return;
    // Under REJECT or ASK_USER this stub just defers to the JVM's trust store and fails at once,
    // while the host's manager asks the user under ASK_USER.
    system.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
}
