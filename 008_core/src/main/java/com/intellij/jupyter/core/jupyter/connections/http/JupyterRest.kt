package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.openapi.progress.runBlockingMaybeCancellable
import java.io.IOException
import java.net.URI

/**
 * One-off GET requests to a server, made before a session or an auth handler has been chosen for
 * it, for example to tell which kind of server a URL points at.
 */
object JupyterRest {
  /**
   * The response with its body read as text, whatever its status; null when the server cannot be
   * reached.
   */
  fun execRequest(uri: URI): HttpSession.Response<String>? {
    val session = HttpSession.create(uri)
    return try {
      runBlockingMaybeCancellable {
        val (_, response) = session.executeAsync(HttpSession.Request(HttpSession.Method.GET, uri))
        // The body is read fully and its stream closed inside the blocking call, before the
        // session is disposed.
        HttpSession.Response(response.statusCode, response.headers, response.body.use { it.reader().readText() })
      }
    }
    catch (e: IOException) {
      // Only I/O errors yield null; HTTP error statuses still return a response.
      null
    }
    finally {
      // Disposed on every path, including cancellation.
      session.dispose()
    }
  }

  /**
   * The body of the response as text; empty when the server cannot be reached.
   */
  fun getStringResponse(uri: URI): String = execRequest(uri)?.body.orEmpty()
}
