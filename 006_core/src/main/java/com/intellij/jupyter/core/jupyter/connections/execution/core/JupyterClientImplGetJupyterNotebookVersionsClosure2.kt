/*
 * Finds the JupyterLab and server API versions of a connected server and writes them into two
 * AtomicReference holders supplied by the caller. The /api request runs as a child coroutine in
 * the given scope while the /lab page is read line by line on the IO dispatcher. The API result is
 * awaited only after jupyterLabVersion has been set.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.executeAndCheckAsync
import com.intellij.jupyter.core.jupyter.connections.http.getRequestURI
import com.intellij.openapi.util.Version
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * raises an exception in case of failure
 */
internal class JupyterClientImplGetJupyterNotebookVersionsClosure2(
  private val jupyterLabVersion: AtomicReference<Version?>,
  private val apiVersion: AtomicReference<Version?>,
  private val client: JupyterClientImpl
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Fetch the server API version concurrently with reading the JupyterLab page.
    val apiVersionAsync = scope.async {
      val response = client.httpSession.executeAndCheckAsync(
        HttpSession.Request(
          HttpSession.Method.GET,
          client.httpSession.getRequestURI("/api"),
          context = HttpSession.Request.Context(false)
        ),
        200
      )

      // A missing or non-text "version" field gives null, which leaves apiVersion set to null
      // instead of failing.
      jackson.readTree(response).get("version")?.textValue()
    }

    // Unlike the /api call, no status code is checked here; only the body, the pair's second
    // element, is scanned.
    val response = client.httpSession.executeAsync(
      HttpSession.Request(
        HttpSession.Method.GET,
        client.httpSession.getRequestURI("/lab"),
        context = HttpSession.Request.Context(false)
      )
    ).second

    var hasJupyterLabPrefix = false
    var jupyterLabVersionCode: String? = null
    withContext(Dispatchers.IO) {
      response.body.bufferedReader().useLines { lines ->
        for (line in lines) {
          // The flag stays true once any line names JupyterLab, since the name and the version may
          // sit on different lines in either order.
          hasJupyterLabPrefix = hasJupyterLabPrefix or Regex(""".*"appName": *"JupyterLab".*""").matches(line)
          if (jupyterLabVersionCode == null) {
            // Only the leading digits and dots are captured, so "4.0.7rc1" gives "4.0.7"; the
            // first match wins.
            val matchResult = Regex(""".*"appVersion": *"([0-9.]+)[^"]*".*""").matchEntire(line)
            if (matchResult != null) {
              jupyterLabVersionCode = matchResult.groupValues[1]
            }
          }
          // Stop reading once both are known; otherwise the whole body is consumed.
          if (jupyterLabVersionCode != null && hasJupyterLabPrefix) {
            break
          }
        }
      }
    }

    // Stays null when the page has no appVersion or its app name is not "JupyterLab".
    jupyterLabVersion.set(jupyterLabVersionCode?.takeIf { hasJupyterLabPrefix }?.let { Version.parseVersion(it) })

    val apiVersionValue = apiVersionAsync.await()?.let { Version.parseVersion(it) }
    apiVersion.set(apiVersionValue)
  }
}
