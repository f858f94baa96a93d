/*
 * Runs one request of a DefaultHttpSession and turns the fluent response into an
 * HttpSession.Response, paired with the final URI after redirects. Without UI interaction,
 * untrusted certificates are rejected for the call, and any failure is rethrown with the request
 * details attached.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.net.ssl.UntrustedCertificateStrategy

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.apache.http.client.fluent.Request
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.impl.client.RedirectLocations

internal class DefaultHttpSessionExecuteAsyncClosure3(
  private val request: HttpSession.Request,
  private val session: DefaultHttpSession,
  private val fluentRequest: Request,
) : suspend (CoroutineScope) -> Pair<URI, HttpSession.Response<InputStream>> {

  /**
   * The scope is unused, and executeRequest is a plain blocking call made inside invoke.
   */
  override suspend fun invoke(scope: CoroutineScope): Pair<URI, HttpSession.Response<InputStream>> =
    try {
      with(JupyterSSLWrapper) {
        if (request.context.mayInteractUi) {
          session.executeRequest(request, fluentRequest)
        }
        else {
          // Without UI interaction, untrusted certificates are rejected instead of asking the user
          val certStrategyRef = CertificateManager.getInstance().trustManager.myUntrustedCertificateStrategy
          certStrategyRef.set(UntrustedCertificateStrategy.REJECT)
          try {
            session.executeRequest(request, fluentRequest)
          }
          finally {
            // This runs even when the request throws, so the REJECT strategy does not outlive this
            // request.
            certStrategyRef.remove()
          }
        }
      }
    }
    catch (e: Throwable) {
      // Attach the request details to the failure
      e.addSuppressed(unhandledResponseError("", request, null))
      throw e
    }
}

private fun DefaultHttpSession.executeRequest(request: HttpSession.Request, fluentRequest: Request): Pair<URI, HttpSession.Response<InputStream>> {
  // Cleared first so that a redirect context left by an earlier request cannot be read as this
  // one's redirect history.
  lastRedirectContext.remove()
  val fluentResponse = httpRequestsExecutor.execute(fluentRequest).returnResponse()
  val context = lastRedirectContext.get()
  // Takes the last redirect target, or else the original URI: a request to /a redirected to /b and
  // then /c yields /c, and with no redirect it yields request.uri.
  val lastURI = (context?.getAttribute(HttpClientContext.REDIRECT_LOCATIONS) as? RedirectLocations)?.all?.lastOrNull() ?: request.uri

  val headers = fluentResponse.allHeaders.map { it.name.lowercase(Locale.getDefault()) to it.value }
  // A response without an entity gets an empty stream, so the body is never null.
  val entity = fluentResponse.entity?.content ?: ByteArrayInputStream(ByteArray(0))
  val response = HttpSession.Response(fluentResponse.statusLine.statusCode, headers, entity)
  return lastURI to response
}
