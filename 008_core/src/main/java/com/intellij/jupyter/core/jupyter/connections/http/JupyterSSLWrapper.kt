/*
 * Sets up TLS for Jupyter HTTP connections along two paths that share one prompt and one decision
 * cache. The Apache client builder gets the IDE's SSL context plus a host name verifier. The raw
 * socket factory gets a trust manager that checks the chain with the IDE's trust manager and then
 * checks the host name by reflection. On both paths a host name mismatch falls through to
 * verifyHostKeyCustom, which asks the user or reuses a remembered answer for that host and
 * certificate. adjustingSslUi makes the IDE trust manager reject untrusted certificates while a
 * non-interactive request runs.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.Disposer
import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.net.ssl.CertificateWrapper
import com.intellij.util.net.ssl.UntrustedCertificateStrategy
import com.intellij.util.ui.UIUtil
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import kotlin.jvm.JvmStatic
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.util.PublicSuffixMatcherLoader
import org.apache.http.impl.client.HttpClientBuilder
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Sets up SSL for Jupyter connections. When a server certificate doesn't match the host, the user is asked whether to trust it.
 */
@Service
@VisibleForTesting
class JupyterSSLWrapper {
  companion object {
    @JvmStatic
    fun getInstance(): JupyterSSLWrapper {
      val serviceClass = JupyterSSLWrapper::class.java
      val service = ApplicationManager.getApplication().getService(serviceClass)
      // Fails loudly with class loader and client details instead of returning null when the
      // service is not registered.
      return service ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    }

    /**
     * Runs [handler]. If the [context] doesn't allow interacting with the UI, untrusted certificates are rejected
     * ([UntrustedCertificateStrategy.REJECT]) instead of being shown to the user while [handler] runs.
     */
    @JvmStatic
    fun <T> adjustingSslUi(context: HttpSession.Request.Context, handler: () -> T): T {
      if (context.mayInteractUi) {
        return handler()
      } else {
        // The strategy is overridden only for the duration of handler and removed in finally, so
        // the override is dropped even if handler throws.
        val strategyRef = CertificateManager.getInstance().trustManager.myUntrustedCertificateStrategy
        strategyRef.set(UntrustedCertificateStrategy.REJECT)
        try {
          return handler()
        } finally {
          strategyRef.remove()
        }
      }
    }
  }

  /**
   * The IDE SSL context validates the chain, and verifyHostKey replaces Apache's default host name
   * check so that mismatches can reach the user prompt.
   */
  fun wrapApacheHttpBuilder(builder: HttpClientBuilder): HttpClientBuilder = builder
    .setSSLContext(CertificateManager.getInstance().sslContext)
    .setSSLHostnameVerifier(::verifyHostKey)

  fun sslSocketFactory(uriHost: String): SSLSocketFactory {
    val sslContext = SSLContext.getInstance("TLS")
    // The empty key manager array means no client certificate is offered, and the null
    // SecureRandom selects the default one. Each call builds a fresh context bound to uriHost.
    sslContext.init(arrayOf(), arrayOf(JupyterX509TrustManager(uriHost)), null)
    return sslContext.socketFactory
  }

  @TestOnly
  fun setHostKeyConfirmationHandler(disposable: Disposable, handler: (host: String, commonName: String) -> Boolean) {
    // When the disposable is disposed, the dialog-based handler is restored, so a test handler
    // does not leak into later tests.
    Disposer.register(disposable, Disposable { hostKeyConfirmationHandler = ::defaultHostKeyConfirmationHandler })
    // Test answers are wrapped with remember=false, so they never enter usersTrustDecisions.
    hostKeyConfirmationHandler = { host, commonName -> ConfirmationHandlerResult(handler(host, commonName), false) }
  }

  /**
   * Keyed by host and leaf certificate, where the certificate can be null if the session had none.
   * Only answers the user asked to remember are stored, and putIfAbsent keeps the first stored
   * answer for a key.
   */
  private val usersTrustDecisions = ConcurrentHashMap<Pair<String, Certificate?>, Boolean>()

  private val defaultHostKeyVerifier by lazy {
    DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault())
  }
  private data class ConfirmationHandlerResult(val decision: Boolean, val remember: Boolean)

  /**
   * Volatile, so a handler swapped on one thread is seen by threads running handshakes.
   */
  @Volatile
  private var hostKeyConfirmationHandler: (host: String, commonName: String) -> ConfirmationHandlerResult = ::defaultHostKeyConfirmationHandler

  private fun verifyHostKey(host: String, session: SSLSession): Boolean {
    // The standard public-suffix-aware check runs first, and only on failure is the leaf
    // certificate passed on to the custom check.
    return if (defaultHostKeyVerifier.verify(host, session)) return true else
      verifyHostKeyCustom(host, session.peerCertificates.firstOrNull())
  }

  /**
   * Asks the user whether a certificate that doesn't match [host] should be trusted. The answer is remembered for the host and
   * certificate if the user chose so.
   */
  private fun verifyHostKeyCustom(host: String, certificate: Certificate?) =
    usersTrustDecisions[host to certificate] ?: run {
      // A non-X509 certificate or one without a common name field shows the literal text "<null>"
      // in the prompt.
      val commonName = (certificate as? X509Certificate)?.let { CertificateWrapper(it) }?.subjectFields
                         ?.get(CertificateWrapper.CommonField.COMMON_NAME.shortName) ?: "<null>"
      // Runs only on a cache miss. The answer is returned whether or not it is remembered.
      hostKeyConfirmationHandler(host, commonName)
        .also { (trusted, remember) ->
          if (remember) usersTrustDecisions.putIfAbsent(host to certificate, trusted)
        }.decision
    }

  private fun defaultHostKeyConfirmationHandler(host: String, commonName: String): ConfirmationHandlerResult {
    val remember = object : DoNotAskOption.Adapter() {
      // The "do not ask" checkbox is selected by default
      var result = false
      override fun isSelectedByDefault(): Boolean = true
      override fun getDoNotShowMessage(): String = JupyterBundle.message("dialog.message.certificate.wrong.hostname.do.not.ask")
      // Records the checkbox state when the dialog closes. If this is never called, result stays
      // false and nothing is remembered.
      override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
        result = isSelected
      }
    }
    // Runs the dialog on the UI thread and blocks the calling handshake thread until it is
    // answered. ModalityState.any() lets it appear even while another modal dialog is open.
    // Clicking continue yields true.
    return invokeAndWaitIfNeeded(ModalityState.any()) {
      MessageDialogBuilder
        .yesNo(JupyterBundle.message("dialog.message.certificate.wrong.hostname.title"),
               JupyterBundle.message("dialog.message.certificate.wrong.hostname.message", host, commonName))
        .doNotAsk(remember)
        .icon(UIUtil.getWarningIcon())
        .noText(JupyterBundle.message("dialog.message.certificate.wrong.hostname.button.abort"))
        .yesText(JupyterBundle.message("dialog.message.certificate.wrong.hostname.button.continue"))
        .guessWindowAndAsk()
    }.let { ConfirmationHandlerResult(it, remember.result) }
  }

  /**
   * Delegates certificate checks to the IDE trust manager and additionally verifies that the server certificate matches [uriHost].
   * On a host name mismatch, the user is asked whether to trust the certificate.
   */
  private class JupyterX509TrustManager(
    private val uriHost: String,
  ) : X509ExtendedTrustManager(), X509TrustManager {
    /**
     * Supplies chain validation and accepted issuers. Host name checking is added by
     * verifyHostName.
     */
    private val delegate = CertificateManager.getInstance().trustManager

    // Client authentication isn't supported
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
      throw UnsupportedOperationException("Not implemented")

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
      throw UnsupportedOperationException("Not implemented")

    /**
     * Socket and engine variants both drop the socket or engine and go through verifyHostName, so
     * the host compared is always the uriHost given at construction.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?, socket: Socket) =
      verifyHostName(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?, engine: SSLEngine) =
      verifyHostName(chain, authType)

    private fun verifyHostName(chain: Array<out X509Certificate>, authType: String?) {
      // Chain validation runs first. If it throws, there is no host name check and no prompt.
      checkServerTrusted(chain, authType)

      val host = uriHost.let {
        // Strips IPv6 literal brackets, so "[::1]" becomes "::1" before matching.
        if (it.startsWith("[") && it.endsWith("]")) it.substring(1, it.length - 1) else it
      }

      @Suppress("INACCESSIBLE_TYPE")
      try {
        // sun.security.util.HostnameChecker is internal, so it is called reflectively
        val hostnameCheckerCls = javaClass.classLoader.loadClass("sun.security.util.HostnameChecker")
        val getInstance = hostnameCheckerCls.getMethod("getInstance", java.lang.Byte.TYPE)
        // Obtains the checker configured with TLS matching rules through its static TYPE_TLS
        // constant.
        val hostnameChecker = getInstance.invoke(null, hostnameCheckerCls.getField("TYPE_TLS").get(null))

        val match = hostnameCheckerCls.getMethod("match", String::class.java, X509Certificate::class.java)
        // An empty chain throws SSLPeerUnverifiedException directly, outside the reflective call,
        // so the catch below does not handle it and no prompt is shown. A failed match arrives
        // wrapped in InvocationTargetException.
        match.invoke(hostnameChecker, host, chain.firstOrNull() ?: throw SSLPeerUnverifiedException(""))
      } catch (err: ReflectiveOperationException) {
        // If reflection itself fails, for example because the class cannot be loaded, the error is
        // only logged and the method returns normally.
        if (err !is InvocationTargetException) {
          Logger.getInstance(JupyterX509TrustManager::class.java)
            .error("Failed to reflectively access internal Java SSL tools. Not all security checks can be performed", err)
        } else {
          // Example: match throws a CertificateException for host "example" against a different
          // common name, and the user clicks continue. The condition is then false, nothing is
          // rethrown, and the handshake proceeds.
          val target = err.targetException
          // A host name mismatch may still be accepted by the user; anything else is rethrown
          if (
            (target !is SSLPeerUnverifiedException && target !is CertificateException) ||
            chain.isEmpty() ||
            !getInstance().verifyHostKeyCustom(host, chain.first())
          ) throw target
        }
      }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
      delegate.checkClientTrusted(chain, authType)

    /**
     * The two-argument form checks the chain only, with no host name check.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
      delegate.checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
  }
}
