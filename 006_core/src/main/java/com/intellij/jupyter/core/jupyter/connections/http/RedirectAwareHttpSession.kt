/*
 * Wraps another HTTP session so that requests follow 301, 302, 307 and 308 redirects, and 301 and
 * 308 targets are remembered in an application-wide map shared by every instance. executeAsync
 * wraps the body so it can be resent, looks up the shared map and hands off to executeAsyncLoop.
 * That loop alternates between sending through the delegate and turning each redirect response
 * into the next request. Web socket creation rewrites the URI from the same map first. If the
 * delegate reports a redirect, it resolves the chain over plain HTTP and retries once at the final
 * location.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.jupyter.connections.RepeatableInputStream
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Method
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Response
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIUtils
import java.io.InputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Decorator for an [HttpSession] that follows HTTP redirects and remembers permanent ones.
 */
class RedirectAwareHttpSession(
  private val delegate: HttpSession,
  private val followRedirectHandler: (uri: URI) -> Boolean = { true },
) : HttpSession {

  // Base URI is not stored here; reads and writes go straight to the delegate.
  override var baseURI: URI
    get() = delegate.baseURI
    set(value) { delegate.baseURI = value }

  override suspend fun executeAsync(request: Request): Pair<URI, Response<InputStream>> {
    try {
      // Each body is made a RepeatableInputStream up front, so a 307 or 308 redirect can resend
      // the same bytes.
      val request = request.copy(body = when (val body = request.body) {
        null -> null
        is RepeatableInputStream -> body
        else -> RepeatableInputStream(body)
      })

      // The redirect map is an application service; if it cannot be found, the call fails with the
      // class loader and client in the message.
      val permanentRedirects = ApplicationManager.getApplication().getService(PermanentRedirects::class.java) ?: run {
        throw RuntimeException("Cannot find service ${PermanentRedirects::class.java.name} (classloader=${PermanentRedirects::class.java.classLoader}, client=${ClientId.currentOrNull})")
      }

      val result = executeAsyncLoop(request, permanentRedirects)
      // The returned URI is the one the final response came from, after every followed redirect.
      return result.first.uri to result.second
    }
    finally {
      // Runs on the IO dispatcher whether the loop returned or threw.
      withContext(Dispatchers.IO, RedirectAwareHttpSessionExecuteAsyncClosure2(request))
    }
  }

  // A non-null result means the last send has not been examined yet; clearing it after building
  // the next request makes the loop send again.
  private suspend fun executeAsyncLoop(request: Request, permanentRedirects: MutableMap<URI, URI>): Pair<Request, Response<InputStream>> {
    var currentRequest = request
    var result: Pair<Request, Response<InputStream>>? = null
    var originalUri: URI? = null

    while (true) {
      val currentResponse = result
      if (currentResponse != null) {
        val (response, code) = currentResponse.let { (request, response) -> response to response.statusCode }
        // 301 and 302 switch to GET, while 307 and 308 keep the method and body; any other code,
        // including 303, ends the loop with that response.
        val changeMethodToGet = when (code) {
          in allowingChangingRequestMethodCodes -> true
          in notAllowingChangingRequestMethodCodes -> false
          else -> return currentResponse
        }
        // A null redirect limit means the caller does not want redirects followed.
        val redirectLimit = currentRequest.redirectLimit ?: return currentResponse
        // Location is resolved against the URI that was actually sent, which was set before the
        // first response, so it is non-null here.
        val location = getLocationHeader(response.headers, originalUri!!) ?: run {
          LOG.warn("Got HTTP ${response.statusCode} with no Location header")
          return currentResponse
        }

        // Remember permanent redirect
        if (code in permanentRedirectCodes && originalUri !in generateSequence(location, RedirectAwareHttpSessionExecuteAsyncLoopActualUriClosure(permanentRedirects))) {
          // The chain from the new location is checked for the source first, so a loop is never
          // stored: with A to B remembered, a 301 from B back to A is not recorded, since the
          // chain from A reaches B.
          permanentRedirects.put(originalUri!!, location)
          LOG.debug { "Remembered permanent redirect: ${currentRequest.uri.obfuscated} => ${permanentRedirects[currentRequest.uri]?.obfuscated}" }
        }

        // Follow the redirect
        if (!followRedirectHandler(location)) {
          return currentResponse
        }

        // Prepare next request info
        if (redirectLimit < 1) {
          // The limit counts the redirects still allowed: with a limit of 2, two redirects are
          // followed and a third throws.
          throw JupyterRestClientException(response.statusCode, "Too many unhandled redirects", currentRequest, response)
        }
        val newMethod = if (changeMethodToGet) {
          Method.GET
        }
        else {
          currentRequest.method
        }
        // For a kept method the body is restarted and resent; a switch to GET drops the body.
        val newRequest = currentRequest.copy(
          method = newMethod,
          uri = location,
          body = if (!changeMethodToGet) {
            (currentRequest.body as RepeatableInputStream?)?.closeAndRestart()
          }
          else {
            null
          },
          redirectLimit = redirectLimit - 1,
        )
        currentRequest = newRequest
        result = null
        continue
      }

      // Send request
      val requestBody = currentRequest.body
      // executeAsync guarantees this, and the restart above depends on it.
      require(requestBody == null || requestBody is RepeatableInputStream)
      // Follows the chain of remembered redirects to its end, so a known permanent redirect costs
      // no round trip.
      val newUri = generateSequence(currentRequest.uri, RedirectAwareHttpSessionExecuteAsyncLoopActualUriClosure(permanentRedirects)).last()
      if (currentRequest.uri != newUri) {
        LOG.debug("Substituted permanent redirect: ${currentRequest.uri.obfuscated} => ${newUri.obfuscated}")
      }
      // Recorded as the base for Location and as the key for any permanent redirect learned from
      // this response.
      originalUri = newUri
      // Redirects are resolved here, so the delegate gets no redirect limit
      val requestWithNewUri = currentRequest.copy(uri = newUri, redirectLimit = null)
      // The request is rebuilt with the URI the delegate reports, so a caller sees where the
      // response really came from.
      result = delegate.executeAsync(requestWithNewUri).let { (uri, response) -> requestWithNewUri.copy(uri = uri) to response }
    }
  }

  override suspend fun createWebSocketClient(request: Request, onMessage: (JupyterMessage) -> Unit, onClose: (Int, String?, Boolean) -> Unit): Pair<Request, Response<JupyterKernelCommunicationClient?>> {
    val permanentRedirects = ApplicationManager.getApplication().getService(PermanentRedirects::class.java) ?: run {
      throw RuntimeException("Cannot find service ${PermanentRedirects::class.java.name} (classloader=${PermanentRedirects::class.java.classLoader}, client=${ClientId.currentOrNull})")
    }

    return createWebSocketClient(request, onMessage, onClose, true, permanentRedirects)
  }

  private suspend fun createWebSocketClient(request: Request, onMessage: (JupyterMessage) -> Unit, onClose: (Int, String?, Boolean) -> Unit, handleRedirects: Boolean, permanentRedirects: MutableMap<URI, URI>): Pair<Request, Response<JupyterKernelCommunicationClient?>> {
    // Remembered redirects are keyed by HTTP URIs, so the web socket URI is converted to HTTP for
    // the lookup and back afterwards.
    val newUri = generateSequence(request.uri.wsToHttp(), RedirectAwareHttpSessionCreateWebSocketClientActualUriClosure(permanentRedirects)).last().httpToWs()
    if (request.uri != newUri) {
      LOG.debug(
        "Substituted permanent redirect: ${request.uri.obfuscated} => ${newUri.obfuscated}"
      )
    }
    val originalResponse = delegate.createWebSocketClient(request.copy(uri = newUri), onMessage, onClose)
    val (finalWsRequest, finalWsResponse) = originalResponse

    // handleRedirects is true only on the outer call, so at most one retry follows a redirect.
    if (finalWsResponse.body == null && handleRedirects && finalWsResponse.statusCode in allRedirectCodes) {
      // In internal builds, a Location header on a web socket redirect is logged as an error with
      // the request and response attached.
      if (getLocationHeader(finalWsResponse.headers, finalWsRequest.uri) != null && ApplicationManager.getApplication().isInternal) {
        LOG.error(
          "Something inside delegates changed, Location header appeared. Workarounds in this function became redundant.",
          *unhandledResponseErrorAttachments(finalWsRequest, finalWsResponse)
        )
      }

      // Resolve the redirects over plain HTTP, then retry the web socket at the final location
      val redirectRequest = finalWsRequest.copy(method = Method.GET, uri = finalWsRequest.uri.wsToHttp(), redirectLimit = finalWsRequest.redirectLimit ?: 10)
      // Resolves the chain with GET and a default limit of 10; only the final request's URI is
      // used, and that pass may add permanent redirects to the map.
      val (finalRequest, _) = executeAsyncLoop(redirectRequest, permanentRedirects)
      // The retry keeps the caller's original request but swaps in the resolved URI.
      return createWebSocketClient(request.copy(uri = finalRequest.uri), onMessage, onClose, false, permanentRedirects)
    }

    return originalResponse
  }

  // Token, headers and disposal pass straight through to the delegate.
  override val xsrfToken: String?
    get() = delegate.xsrfToken

  override fun setBaseHeaders(headers: List<Pair<String, String>>) = delegate.setBaseHeaders(headers)

  override fun dispose() {
    delegate.dispose()
  }

  // One map for the whole application, safe for concurrent sessions; it is emptied when the
  // service is disposed.
  @Service
  private class PermanentRedirects : MutableMap<URI, URI> by ConcurrentHashMap(), Disposable {
    override fun dispose() {
      clear()
    }
  }

  companion object {
    @JvmStatic
    private val LOG = logger<RedirectAwareHttpSession>()


    private val permanentRedirectCodes = listOf(301, 308)
    private val allowingChangingRequestMethodCodes = listOf(301, 302)
    private val notAllowingChangingRequestMethodCodes = listOf(307, 308)
    /**
     * Holds 301, 302, 307 and 308, the codes that make web socket creation retry.
     */
    private val allRedirectCodes = allowingChangingRequestMethodCodes + notAllowingChangingRequestMethodCodes

    @JvmStatic
    private fun getLocationHeader(headers: Collection<Pair<String, String>>, base: URI): URI? {
      // The header name is matched without regard to case, and the first match wins.
      val locationHeader = headers.find { it.first.equals("Location", ignoreCase = true) }
      return locationHeader?.second?.let { URIUtils.resolve(base, it) }
    }
  }
}
