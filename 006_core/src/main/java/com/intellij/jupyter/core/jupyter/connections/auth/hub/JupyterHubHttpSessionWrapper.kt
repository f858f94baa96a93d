/*
 * Wraps an HttpSession for a JupyterHub location and delegates every member it does not override
 * to the original session. Each HTTP request is rewritten with a user prefix and a token header,
 * then run through a retry loop. A 3xx or 403 response makes the user enter credentials again, and
 * the number of attempts is capped. A 424 or 5xx whose message mentions "/spawn" makes the wrapper
 * POST a spawn request and poll until the user's server exists. Mutating methods first fetch the
 * user's tree page so the session holds an XSRF token. A WebSocket that fails to open is retried
 * once, after an ordinary HTTP request to the same URI has done the login and spawn work.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.RedirectAwareHttpSession
import com.intellij.jupyter.core.jupyter.connections.http.unhandledResponseError
import com.intellij.jupyter.core.jupyter.connections.http.wsToHttp
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIBuilder
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.readText
import kotlin.math.max

class JupyterHubHttpSessionWrapper(
  private val originalHttpSession: HttpSession,
  private val connectionParameters: JupyterConnectionParameters,
  private val authHandler: JupyterHubAuthHandler
) : HttpSession by originalHttpSession {
  // redirects to a login page are not followed
  private val redirectingSession = RedirectAwareHttpSession(originalHttpSession) { location ->
    if (location.path.endsWith("/api/oauth2/authorize") || location.path.endsWith("/login")) false.also {
      logger<JupyterHubAuthHandler>().debug {
        "JupyterHub ${connectionParameters.location} redirected to a login page $location"
      }
    }
    else true
  }

  /**
   * Shared by all requests on this wrapper, so the authentication listeners fire at most once per
   * instance; getAndSet keeps this true when requests run at the same time.
   */
  private val hasEverSeenSuccessfulResponse = AtomicBoolean(false)

  override suspend fun executeAsync(request: HttpSession.Request): Pair<URI, HttpSession.Response<InputStream>> {
    // Stored credentials come first; the UI is asked only when none are stored, and it is told the
    // previous credentials were not wrong.
    val (username, token) = authHandler.getUsernameAndTokenFromSafe(connectionParameters.location)
                            ?: authHandler.getUsernameAndTokenFromUi(connectionParameters, request.context.mayInteractUi, false)

    // belongs to a username
    val actualRequest = request.copy(
      uri = authHandler.userPrefix(request.uri, username),
      headers = request.headers + listOf("Accept" to "application/json; charset=utf-8, text/html",
                                         "Authorization" to "Token $token"),
      redirectLimit = 10
    )
    // executeIteration throws when the limit reaches 0, and each loginAndContinue lowers it by
    // one. With a limit of 1, a first failed response gets one retry with fresh credentials, and a
    // second failure throws JupyterLoginException.
    val loginLimit = if (request.context.mayInteractUi) 3 else 1
    // This must run before the real request, because a mutating request without the XSRF cookie
    // would be rejected.
    retrieveXsrfTokenIfNeeded(actualRequest, loginLimit)

    val res = executeIteration(actualRequest, loginLimit, true)

    val statusCode = res.second.statusCode
    if (statusCode in 200..299 && !hasEverSeenSuccessfulResponse.getAndSet(true)) {
      try {
        ApplicationManager.getApplication().messageBus.syncPublisher(JupyterAuthHandler.Listener.TOPIC).successfullyAuthenticated(connectionParameters)
      }
      catch (err: Exception) {
        logger<JupyterHubAuthHandler>().error("Failed to invoke successful authentication listeners", err)
      }
    }

    // Returns the URI actually executed, after the user prefix, credential rewrites and redirects,
    // not the caller's original URI.
    return res.first.uri to res.second
  }

  /**
   * Some requests are restricted by an XSRF cookie that should be obtained beforehand.
   * Requesting the user's `/tree` page is expected to provide it.
   */
  private suspend fun retrieveXsrfTokenIfNeeded(actualRequest: HttpSession.Request, loginLimit: Int) {
    // GET returns at once and skips the check below. The listed mutating methods fetch the token
    // only while none is held.
    when (actualRequest.method) {
      HttpSession.Method.GET -> return
      HttpSession.Method.DELETE, HttpSession.Method.PATCH, HttpSession.Method.POST, HttpSession.Method.PUT -> {
        if (xsrfToken == null) {
          val newUri = URIBuilder(actualRequest.uri).setPath("${authHandler.uriPathPrefix}/user/${authHandler.username}/tree").build()
          logger<JupyterHubAuthHandler>().debug { "XSRF token is required for a ${actualRequest.method} request, but it is not provided yet. Getting $newUri should provide the token." }
          // The response is discarded; only the cookie it sets matters. loginLimit is passed by
          // value, so logins made here do not use up the main request's attempts.
          executeIteration(HttpSession.Request(HttpSession.Method.GET, newUri, actualRequest.headers, redirectLimit = 10, context = actualRequest.context), loginLimit, true)
        }
      }
    }

    // If the prefetch did not produce a token, error() throws IllegalStateException and the real
    // request is never sent.
    if (xsrfToken == null) {
      error("Xsrf cookie hasn't been set")
    }
  }

  private suspend fun executeIteration(request: HttpSession.Request, loginLimit: Int, allowSpawn: Boolean): Pair<HttpSession.Request, HttpSession.Response<InputStream>> {
    if (loginLimit <= 0) {
      throw JupyterLoginException(connectionParameters.location, false)
    }

    // executedRequest is the URI that finally answered, which can differ from request.uri after
    // followed redirects.
    val (executedRequest, response) = redirectingSession.executeAsync(request)

    val statusCode = response.statusCode
    if (statusCode in 300..399) {
      // redirectLimit must be non-null at this point. Both entry points set it to 10, and each
      // retry step lowers it by one.
      val newRequest = request.copy(redirectLimit = request.redirectLimit!! - 1)
      return loginAndContinue(newRequest, loginLimit, allowSpawn, true)
    }
    else if (statusCode == 403) {
      // A 403 reuses the same redirectLimit and only swaps the credentials.
      return loginAndContinue(request, loginLimit, allowSpawn, true)
    }
    else if (statusCode == 424 || statusCode in 500..599) {
      return handle5xx(request, response, loginLimit, allowSpawn)
    }

    return request.copy(uri = executedRequest) to response
  }

  private suspend fun handle5xx(
    request: HttpSession.Request,
    response: HttpSession.Response<InputStream>,
    loginLimit: Int,
    allowSpawn: Boolean
  ): Pair<HttpSession.Request, HttpSession.Response<InputStream>> {
    // The body can be read only once, so its text is kept and passed to unhandledResponseError
    // below.
    val errorContent = response.body.bufferedReader().use { it.readText() }
    // The text is handed to a closure that runs on Dispatchers.IO, and its result may be null.
    val errorMessage = withContext(Dispatchers.IO, JupyterHubAuthHandlerHttpSessionWrapperHandle5xxMessageClosure1x1(errorContent))

    // allowSpawn is false on the retry after a spawn, so a second spawn-style error throws instead
    // of spawning in a loop.
    if (!allowSpawn || errorMessage == null || !errorMessage.contains("/spawn")) {
      throw unhandledResponseError("Failed to handle an error from the JupyterHub ${connectionParameters.location}", request, response, errorContent)
    }
    logger<JupyterHubAuthHandler>().debug { "JupyterHub ${connectionParameters.location} asked to spawn a Notebook server." }

    // server is not spawned yet
    val spawnRequest = HttpSession.Request(
      method = HttpSession.Method.POST,
      uri = connectionParameters.location.uri.resolve("${authHandler.uriPathPrefix}/hub/api/users/${authHandler.username}/server"),
      headers = request.headers.filter { (n, _) -> n.lowercase(Locale.getDefault()) != "content-type" } + ("Content-Type" to "application/json"),
      body = "{}".byteInputStream(),
      redirectLimit = request.redirectLimit!! - 1
    )

    val spawnResponse = redirectingSession.executeAsync(spawnRequest).second
    when (spawnResponse.statusCode) {
      HttpURLConnection.HTTP_CREATED -> {
        // in 201 the server is already spawned
      }
      HttpURLConnection.HTTP_ACCEPTED -> {
        this.awaitServerSpawned(request.headers)
      }
      HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND -> {
        // The limit is based on the spawn request's own, so it ends up two below the original: for
        // example 10, then 9 for the spawn, then 8 for this retry.
        val newRequest = request.copy(redirectLimit = spawnRequest.redirectLimit!! - 1)
        return loginAndContinue(newRequest, loginLimit, allowSpawn, true)
      }
      else -> {
        throw unhandledResponseError("Failed to spawn the Jupyter Notebook server ${connectionParameters.location}", spawnRequest, spawnResponse)
      }
    }

    // The original request is retried once, with spawning turned off.
    val newRequest = request.copy(redirectLimit = request.redirectLimit!! - 1)
    return executeIteration(newRequest, loginLimit, false)
  }

  private suspend fun awaitServerSpawned(headers: Collection<Pair<String, String>>) {
    logger<JupyterHubAuthHandler>().debug { "JupyterHub ${connectionParameters.location} is spawning a Notebook server asynchronously." }

    // There are eight polls with nominal waits that add up to 18,800 ms. Each wait is shortened by
    // how long the previous poll took: if a poll took 300 ms, the next 500 ms wait becomes 200 ms,
    // and max keeps it from going below zero.
    val delayMsIterator = listOf(100L, 200L, 500L, 1000L, 2000L, 5000L, 5000L, 5000L).iterator()
    // The closure and the error reports below all read the body through this reference.
    val getServerSpawningStatusContent = AtomicReference<String?>()
    var lastRequestHandleDurationMs = 0L
    while (true) {
      val delayMs = delayMsIterator.next()
      delay(max(0L, delayMs - lastRequestHandleDurationMs))

      val nanoStart = System.nanoTime()

      logger<JupyterHubAuthHandler>().debug { "Checking if the Notebook server for ${connectionParameters.location} has been spawned." }

      val getServerSpawningStatus = HttpSession.Request(
        method = HttpSession.Method.GET,
        uri = connectionParameters.location.uri.resolve("${authHandler.uriPathPrefix}/hub/api/users/${authHandler.username}"),
        headers = headers.filter { (n, _) -> n.lowercase(Locale.getDefault()) != "content-type" } + ("Content-Type" to "application/json"),
      )
      val serverSpawnResponse = redirectingSession.executeAsync(getServerSpawningStatus).second
      getServerSpawningStatusContent.set(serverSpawnResponse.body.bufferedReader().use { it.readText() })

      val serverName: String? = try {
        val json = withContext(Dispatchers.IO, JupyterHubAuthHandlerHttpSessionWrapperAwaitServerSpawnedServerClosure1x1(getServerSpawningStatusContent))
        // A JSON null in "server" means the server is still spawning, and a text value is its
        // name. A non-object body, a missing field or any other node type makes a cast throw.
        val server = (json as ObjectNode).get("server")
        if (server is NullNode) null else (server as TextNode).textValue()
      }
      catch (e: Throwable) {
        // The original exception is rethrown, with the request and response details attached as a
        // suppressed exception.
        throw e.also {
          it.addSuppressed(unhandledResponseError("Failed to get a user's model from the JupyterHub ${connectionParameters.location}",
                                                  getServerSpawningStatus, serverSpawnResponse, getServerSpawningStatusContent.get()))
        }
      }

      if (serverName != null) {
        logger<JupyterHubAuthHandler>().debug { "The Notebook server has spawned in JupyterHub ${connectionParameters.location} with the name `$serverName`" }
        return
      }

      // The time measured covers the request and the parsing, and it is subtracted from the next
      // delay.
      lastRequestHandleDurationMs = (System.nanoTime() - nanoStart) / 1_000_000L

      // The eighth poll that still finds no server throws instead of waiting again.
      if (!delayMsIterator.hasNext()) {
        throw unhandledResponseError("Failed to await for spawning a Notebook server in JupyterHub ${connectionParameters.location}",
                                     getServerSpawningStatus, serverSpawnResponse, getServerSpawningStatusContent.get())
      }
    }
  }

  private suspend fun loginAndContinue(
    request: HttpSession.Request,
    loginLimit: Int,
    allowSpawn: Boolean,
    wasWrongUsernameOrToken: Boolean
  ): Pair<HttpSession.Request, HttpSession.Response<InputStream>> {
    if (loginLimit <= 0) {
      throw JupyterLoginException(connectionParameters.location, false)
    }

    logger<JupyterHubAuthHandler>().debug { "Trying to log into the JupyterHub ${connectionParameters.location}" }

    // Every caller passes true, so the UI is always told that the previous credentials failed.
    val (username, token) = authHandler.getUsernameAndTokenFromUi(connectionParameters, request.context.mayInteractUi, wasWrongUsernameOrToken)
    // Only the path segment "/<old username>/" is replaced with the new username. The old
    // Authorization header is removed so that exactly one token is sent.
    val newRequest = request.copy(uri = URIBuilder(request.uri).setPath(request.uri.path.replace("/${authHandler.username}/", "/$username/")).build(),
                                  headers = request.headers.filter { (n, _) -> n != "Authorization" } + ("Authorization" to "Token $token"),
                                  redirectLimit = request.redirectLimit!! - 1)

    // The lowered limit goes back into executeIteration, which throws once it reaches zero.
    return executeIteration(newRequest, loginLimit - 1, allowSpawn)
  }

  override suspend fun createWebSocketClient(request: HttpSession.Request, onMessage: (JupyterMessage) -> Unit, onClose: (Int, String?, Boolean) -> Unit): Pair<HttpSession.Request, HttpSession.Response<JupyterKernelCommunicationClient?>> {
    // The public entry allows exactly one repeat.
    return createWebSocketClient(request, onMessage, onClose, true)
  }

  private suspend fun createWebSocketClient(request: HttpSession.Request, onMessage: (JupyterMessage) -> Unit, onClose: (Int, String?, Boolean) -> Unit, canRepeat: Boolean): Pair<HttpSession.Request, HttpSession.Response<JupyterKernelCommunicationClient?>> {
    val (username, token) = authHandler.getUsernameAndTokenFromSafe(connectionParameters.location)
                            ?: authHandler.getUsernameAndTokenFromUi(connectionParameters, request.context.mayInteractUi, false)

    // belongs to a username
    val modified = request.copy(
      uri = authHandler.userPrefix(request.uri, username),
      headers = request.headers.filter { (n, _) -> n != "Authorization" } + listOf("Accept" to "application/json; charset=utf-8", "Authorization" to "Token $token")
    )

    val (newRequest, response) = redirectingSession.createWebSocketClient(modified, onMessage, onClose)

    // A null body means no client was created. The method returns as is when repeating is not
    // allowed or the client exists.
    if (!canRepeat || response.body != null) {
      return newRequest to response
    }

    // The WebSocket URI is turned into an HTTP one so that executeAsync can do the login, XSRF and
    // spawn steps.
    val newRequestWithHttpUri = newRequest.copy(uri = newRequest.uri.wsToHttp())

    // Its response is ignored; the call matters only for the state it leaves behind.
    executeAsync(newRequestWithHttpUri)

    // The second attempt passes canRepeat = false, so a further failure is returned to the caller
    // with a null body.
    return createWebSocketClient(newRequest, onMessage, onClose, false)
  }
}
