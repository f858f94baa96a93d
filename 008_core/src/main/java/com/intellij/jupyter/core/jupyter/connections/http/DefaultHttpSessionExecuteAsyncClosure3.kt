/*
 * Runs one HTTP request through the session's executor and returns the URI it finally reached
 * after redirects, together with the status code, lowercased headers and body stream. The class is
 * a suspend function value over a CoroutineScope, and invoke ignores that scope. If the request
 * context forbids UI interaction, the certificate strategy is set to REJECT for the whole call and
 * removed in a finally block. The session's redirect context is cleared before each execute, so
 * the redirect location read afterwards comes from this call. Any throwable is rethrown with an
 * unhandledResponseError attached as suppressed.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.net.ssl.UntrustedCertificateStrategy
import kotlinx.coroutines.CoroutineScope
import org.apache.http.client.fluent.Request
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.impl.client.RedirectLocations
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI
import java.util.Locale

/**
 * Takes the logical request, the session that owns the executor and redirect context, and the
 * already-built fluent request that is actually sent.
 */
internal class DefaultHttpSessionExecuteAsyncClosure3(
        private val request: HttpSession.Request,
        private val session: DefaultHttpSession,
        private val fluentRequest: Request) : suspend (CoroutineScope) -> Pair<URI, HttpSession.Response<InputStream>> {

    override suspend fun invoke(scope: CoroutineScope): Pair<URI, HttpSession.Response<InputStream>> {
        val (lastURI, response) =
                try {
                    if (request.context.mayInteractUi) {
                        // Clearing first keeps a redirect context left by an earlier request from
                        // being read as this request's final location.
                        session.lastRedirectContext.remove()
                        val response = session.httpRequestsExecutor.execute(fluentRequest).returnResponse()
                        // Takes the last recorded redirect location, or request.uri when there
                        // were none or the attribute is not RedirectLocations; for example, /a
                        // redirected to /b and then /c yields /c.
                        val lastURI = session.lastRedirectContext.get()
                              ?.getAttribute(HttpClientContext.REDIRECT_LOCATIONS)
                              ?.let { it as? RedirectLocations }
                              ?.all?.lastOrNull()
                              ?: request.uri

                        val statusCode = response.statusLine.statusCode

                        // Header names are lowercased with the default locale, so callers can
                        // match them in lower case; repeated headers stay as separate pairs.
                        val headers = response.allHeaders.map { it.name.lowercase(Locale.getDefault()) to it.value }

                        // A response without an entity gets an empty stream, so the body is never
                        // null.
                        val stream = response.entity?.content ?: ByteArrayInputStream(ByteArray(0))
                        val httpResponse = HttpSession.Response(statusCode, headers, stream)
                        Pair(lastURI, httpResponse)
                    }
                    else {
                        // The strategy holder is read from the certificate manager's trust
                        // manager, then set and removed around the request.
                        val untrustedCertificateStrategy = CertificateManager.getInstance().trustManager.myUntrustedCertificateStrategy

                        // If it is not UI-interactive, then add a verification rule that declines every untrusted certificate,
                        // because UI-interactive certificate verification is not allowed.
                        untrustedCertificateStrategy.set(UntrustedCertificateStrategy.REJECT)

                        // The finally block removes REJECT even if execute or reading the response
                        // throws.
                        try {
                            // Same steps as the interactive branch, but run while untrusted
                            // certificates are rejected.
                            session.lastRedirectContext.remove()
                            val response = session.httpRequestsExecutor.execute(fluentRequest).returnResponse()
                            val lastURI = session.lastRedirectContext.get()
                                ?.getAttribute(HttpClientContext.REDIRECT_LOCATIONS)
                                ?.let { it as? RedirectLocations }
                                ?.all?.lastOrNull()
                                ?: request.uri

                            val statusCode = response.statusLine.statusCode

                            val headers = response.allHeaders.map { it.name.lowercase(Locale.getDefault()) to it.value }

                            val stream = response.entity?.content ?: ByteArrayInputStream(ByteArray(0))
                            val httpResponse = HttpSession.Response(statusCode, headers, stream)
                            Pair(lastURI, httpResponse)
                        }
                        finally {
                            // Remove a declining rule
                            untrustedCertificateStrategy.remove()
                        }
                    }
                }
                catch (e: Throwable) {
                    // The original exception and its type are kept; the extra error is built from
                    // the request with an empty message and no response.
                    e.addSuppressed(unhandledResponseError("", request, null))
                    throw e
                }

        return Pair(lastURI, response)
    }
}
