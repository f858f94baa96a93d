/*
 * Verifies that a configured Jupyter server URL responds and returns a config carrying the
 * detected base URI and the resolved auth params. The config's uri, auth params and proxy flag go
 * to checkConnectionAndGetConnectionParams. It opens one HttpSession, detects the base URI,
 * authenticates, then probes api/kernels before the session is closed. Failures along that path
 * are rethrown as JupyterConnectionError with a localized message. Helpers also parse user-typed
 * URLs and derive unique display names.
 */
package com.intellij.jupyter.py.connections.configured

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterConnectionError
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientException
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.utils.JupyterUrlUtils
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.use
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException

internal object JupyterConfiguredUtil {
  /**
   * Builds a raw config from the URL string and runs the same verification as the overload below.
   */
  suspend fun verifyAndGetConfig(url: String): JupyterConfiguredServerConfig {
    val config = JupyterConfiguredServerConfig.new(url)
    return verifyAndGetConfig(config)
  }

  /**
   * Returns a copy of rawConfig with the verified base URI and auth params. The catch order
   * matters: MalformedURLException is an IOException, so moving it after the IOException branch
   * would report malformed URLs as connection errors.
   */
  suspend fun verifyAndGetConfig(rawConfig: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig {
    try {
      val url = rawConfig.uri
      val auth = rawConfig.getAuthParams()
      val useSystemProxy = rawConfig.useSystemProxy
      val httpParams = checkConnectionAndGetConnectionParams(url, auth, useSystemProxy)
      return rawConfig
        .withBaseUri(httpParams.baseUrl)
        .withAuth(httpParams.authParams)
    }
    catch (err: MalformedURLException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.malformed"), err)
    }
    catch (err: JupyterRestClientErrorResponseException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.wrong.response", err.code, err.message), err)
    }
    catch (err: IOException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.connection.error"), err)
    }
    catch (err: RuntimeException) {
      // Only RuntimeExceptionWithAttachments is logged as an error; other runtime exceptions are
      // wrapped without logging.
      if (err is RuntimeExceptionWithAttachments) {
        Logger.getInstance(JupyterConnectionError::class.java).error("Got unexpected error while verified url " + rawConfig.uri, err)
      }
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.unexpected.error"), err)
    }
  }

  fun sanitizeUrlForVerifying(jupyterUrl: String?): URI {
    // A null URL becomes an empty string, so parsing still runs and its failure surfaces as the
    // malformed-URL error.
    val trimmedUrl = jupyterUrl?.trim().orEmpty()
    return parseUrlForVerifying(trimmedUrl)
  }

  private fun parseUrlForVerifying(trimmedUrl: String): URI {
    try {
      // Both parse failures, from building the URL object and from converting it to a URI, map to
      // the same malformed-URL message.
      return JupyterUrlUtils.convertToUrlObject(trimmedUrl).toURI()
    }
    catch (err: MalformedURLException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.malformed"), err)
    }
    catch (err: URISyntaxException) {
      throw JupyterConnectionError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.malformed"), err)
    }
  }

  suspend fun checkConnectionAndGetConnectionParams(uri: URI, auth: JupyterAuthParams, useSystemProxy: Boolean): JupyterHttpParams {
    // Detection must come before authentication because authentication uses the detected base URI;
    // use closes the session whether the block returns or throws.
    HttpSession.Factory.create(uri).use { session ->
      val baseUri = JupyterAuthenticator.detectUri(uri, auth, session)
      val authParams = JupyterAuthenticator.authenticateSession(baseUri, auth, session)
      // Confirms that the authenticated session can actually reach the REST API before the params
      // are returned.
      checkConnection(session)
      return JupyterHttpParams(baseUri, authParams, "", useSystemProxy)
    }
  }

  private suspend fun checkConnection(session: HttpSession) {
    // The kernels path is resolved against the session's base URI.
    val request = HttpSession.Request(HttpSession.Method.GET, addPathSegment(session.baseURI, "api/kernels"))

    val (_, response) = session.executeAsync(request)
    val status = response.statusCode
    if (status != 200) {
      throw JupyterRestClientException(status, "Error with connection to Jupyter: server responded with ${status} on $request. 200 was expected.", request, response, response.body.bufferedReader().readText())
    }
    val responseBody = response.body.bufferedReader().readText()
    // A 200 response is still rejected unless its body starts with a JSON array bracket, which is
    // how a non-Jupyter server answering 200 is caught.
    if (!responseBody.startsWith("[")) {
      throw JupyterRestClientException(status, "Error with connection to Jupyter: server responded not JSON", request, response, response.body.bufferedReader().readText())
    }
  }

  /**
   * Appends an increasing counter in parentheses until the name is free. For example, Server with
   * [Server, Server (1)] tries Server (1), then returns Server (2).
   */
  fun generateUniqueName(baseName: String, registeredNames: List<String>): String {
    var uniqueName = baseName
    var counter = 1
    while (uniqueName in registeredNames) {
      uniqueName = "$baseName ($counter)"
      counter++
    }
    return uniqueName
  }
}
