/*
 * Wraps an HttpSession so that each HTTP request and WebSocket connection is first sent as
 * rewritten by the notebook auth handler, and an auth-failure reply triggers the handler's login
 * loop followed by one retry. Every member not overridden here is delegated unchanged to the
 * wrapped session. The retry and the login loop both go through a redirect-following session built
 * on that same wrapped session. The first response that is not an auth failure announces success
 * once on the application message bus, guarded by a flag kept on the auth handler, so all wrappers
 * sharing that handler announce at most once.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.RepeatableInputStream
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNoteAuthUtils.isForbiddenOrNotAuthorized
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Response
import com.intellij.jupyter.core.jupyter.connections.http.RedirectAwareHttpSession
import com.intellij.jupyter.core.jupyter.connections.http.unhandledResponseErrorAttachments
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import java.io.InputStream
import java.net.URI

internal class HttpSessionWrapper(
  private val originalHttpSession: HttpSession,
  private val authHandler: JupyterNotebookAuthHandler,
  private val connectionParameters: JupyterConnectionParameters,
) : HttpSession by originalHttpSession {

  /**
   * Used for the post-login retry and handed to authLoop, so login and retry both follow
   * redirects.
   */
  private val redirectingSession = RedirectAwareHttpSession(originalHttpSession)

  override suspend fun executeAsync(request: Request): Pair<URI, Response<InputStream>> {
    var finalRequest: URI
    var response: Response<InputStream>
    // The body is made repeatable so it can be sent a second time after login; a body that is
    // already repeatable is reused as is.
    val requestBody = request.body?.let { it as? RepeatableInputStream ?: RepeatableInputStream(it) }
    // The first attempt sends the request as rewritten by repairToken, not the caller's request.
    val originalToken = authHandler.repairToken(request.copy(body = requestBody))
    var result = originalHttpSession.executeAsync(originalToken)
    finalRequest = result.first
    response = result.second
    if (!response.isForbiddenOrNotAuthorized()) {
      publishSuccessfulAuthentication()
    }

    // With the handler disabled, an auth failure goes back to the caller unchanged and no login or
    // retry happens.
    if (authHandler.disabled || !response.isForbiddenOrNotAuthorized()) return finalRequest to response

    // Suspends until the login loop finishes; whether it may show UI comes from the request's
    // context.
    authHandler.authLoop(connectionParameters, redirectingSession, request.context.mayInteractUi)

    // The body is restarted so the retry sends it from its start; the retry uses the caller's
    // request, not the repaired one.
    val updatedRequest = request.copy(body = requestBody?.closeAndRestart())
    result = redirectingSession.executeAsync(updatedRequest)
    finalRequest = result.first
    response = result.second
    // A second auth failure is only logged; it is still returned to the caller.
    if (response.isForbiddenOrNotAuthorized()) {
      thisLogger().error("Bug. Successfully authenticated and then immediately got authentication failure",
                         *unhandledResponseErrorAttachments(request.copy(uri = finalRequest), response))
    }
    else {
      publishSuccessfulAuthentication()
    }
    return finalRequest to response
  }

  private fun publishSuccessfulAuthentication() {
    // getAndSet lets only the first caller that flips the flag publish, and the flag is never
    // reset here.
    if (!authHandler.hasEverSuccessfullyAuthenticated.getAndSet(true)) {
      try {
        ApplicationManager.getApplication().messageBus
          .syncPublisher(JupyterAuthHandler.Listener.TOPIC)
          .successfullyAuthenticated(connectionParameters)
      }
      catch (e: Exception) {
        // Listener exceptions are logged, not rethrown, so the response still reaches the caller.
        thisLogger().error("Failed to invoke successful authentication listeners", e)
      }
    }
  }

  /**
   * Same flow as executeAsync but for WebSocket connections: there is no body to replay and no
   * success event is published.
   */
  override suspend fun createWebSocketClient(
    request: Request,
    onMessage: (JupyterMessage) -> Unit,
    onClose: (Int, String?, Boolean) -> Unit,
  ): Pair<Request, Response<JupyterKernelCommunicationClient?>> {

    var result: Pair<Request, Response<JupyterKernelCommunicationClient?>>
    val originalToken = authHandler.repairToken(request)
    result = originalHttpSession.createWebSocketClient(originalToken, onMessage, onClose)
    var finalRequest = result.first
    var response = result.second

    if (authHandler.disabled || !response.isForbiddenOrNotAuthorized()) return finalRequest to response

    authHandler.authLoop(connectionParameters, redirectingSession, request.context.mayInteractUi)

    // The retry passes the caller's original request, not the repaired one.
    result = redirectingSession.createWebSocketClient(request, onMessage, onClose)
    finalRequest = result.first
    response = result.second
    if (response.isForbiddenOrNotAuthorized()) {
      thisLogger().error("Bug. Successfully authenticated and then immediately got authentication failure. HTTP response:\n $response")
    }

    return finalRequest to response
  }
}
