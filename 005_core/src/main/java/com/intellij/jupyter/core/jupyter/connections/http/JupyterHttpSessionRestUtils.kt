/*
 * Extension helpers that build request URIs from an HttpSession's base URI, send GET, POST, PUT,
 * PATCH and DELETE requests, and return the body as a Jackson ObjectNode or as text. Every verb
 * helper goes through executeAndCheckAsync, which compares the response status with the allowed
 * codes and throws when none match. Otherwise it reads the body as UTF-8. The rest of the file
 * converts http URIs to websocket URIs and masks the token parameter and credential-like headers
 * outside unit-test mode. It also builds exception attachments that hold the request, the response
 * and up to 64 KiB of the body.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.tryParseServerErrorResponseAsJson
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Method
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.DefaultLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import java.io.BufferedReader
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MIME
import org.apache.http.message.BasicNameValuePair

/**
 * Shared by the POST, PUT and PATCH helpers, which all send JSON bodies.
 */
private val jsonHeader = listOf("Content-Type" to ContentType.APPLICATION_JSON.toString())

private val LOG = Logger.getInstance(HttpSession::class.java)

/**
 * The path goes through resolveURIPath, so base "/api/" plus "kernels" gives "/api/kernels". The
 * raw query string is set as is, and each queryMap entry is then added as an encoded parameter;
 * both may be given together.
 */
fun HttpSession.getRequestURI(path: String, query: String? = null, queryMap: Map<String, String>? = null): URI =
  URIBuilder(baseURI).apply {
    setPath(baseURI.path.resolveURIPath(path))
    if (query != null) {
      setCustomQuery(query)
    }
    if (queryMap != null) {
      for ((k, v) in queryMap) {
        addParameter(k, v)
      }
    }
  }.build()

/**
 * Only status 200 is accepted; a body that is not a JSON object makes readValue throw, and that
 * exception is not wrapped.
 */
suspend fun HttpSession.getAsync(endpoint: String, id: String): ObjectNode {
  val uri = getRequestURI("$endpoint/$id")
  val res = executeAndCheckAsync(Request(Method.GET, uri), 200)
  return jackson.readValue(res, ObjectNode::class.java)
}


suspend fun HttpSession.getAsyncObject(uri: URI, headers: List<Pair<String, String>> = emptyList()): ObjectNode {
  val res = executeAndCheckAsync(Request(Method.GET, uri, headers), 200)
  return jackson.readValue(res, ObjectNode::class.java)
}

/**
 * Inline and reified so T::class.java is available at the call site; a JSON mapping failure is
 * rethrown with the GET URI and the raw body as an attachment.
 */
suspend inline fun <reified T> HttpSession.getObjectAsync(
  endpoint: String,
  query: String? = null
): T {
  val uri = getRequestURI(endpoint, query)
  val res = executeAndCheckAsync(Request(Method.GET, uri), 200)
  try {
    return jackson.readValue(res, T::class.java)
  }
  catch (err: JsonProcessingException) {
    throw RuntimeExceptionWithAttachments("GET $uri", err, Attachment("response.json", res))
  }
}

/**
 * Passing any expectedStatus values replaces the default 201/204 pair entirely; an empty body
 * yields null instead of a parse error.
 */
suspend fun HttpSession.postAsync(endpoint: String, body: String, vararg expectedStatus: Int = intArrayOf(201, 204)): ObjectNode? {
  val uri = getRequestURI(endpoint)
  val res = executeAndCheckAsync(
    Request(Method.POST, uri, jsonHeader, body.byteInputStream()),
    *expectedStatus
  )
  // 201 returns a json object
  // 204 returns nothing
  return if (res.isNotEmpty()) jackson.readValue(res, ObjectNode::class.java) else null
}

/**
 * Same as postAsync but with a caller-built URI and the ObjectNode serialized with toString().
 */
suspend fun HttpSession.postObjectAsync(uri: URI, body: ObjectNode, vararg expectedStatus: Int = intArrayOf(201, 204)): ObjectNode? {
  val res = executeAndCheckAsync(
    Request(Method.POST, uri, jsonHeader, body.toString().byteInputStream()),
    *expectedStatus
  )
  // 201 returns a json object
  // 204 returns nothing
  return if (res.isNotEmpty()) jackson.readValue(res, ObjectNode::class.java) else null
}

/**
 * Returns the body text unparsed, so callers decide how to read it.
 */
suspend fun HttpSession.putAsync(
  endpoint: String,
  body: String,
  vararg expectedStatus: Int = intArrayOf(200, 201)
): String {
  val uri = getRequestURI(endpoint)
  return executeAndCheckAsync(
    Request(Method.PUT, uri, jsonHeader, body.byteInputStream()),
    *expectedStatus
  )
}

/**
 * Accepts exactly one status, 200 unless the caller gives another.
 */
suspend fun HttpSession.patchAsync(
  endpoint: String,
  body: String,
  expectedStatus: Int = 200
): String {
  val uri = getRequestURI(endpoint)
  return executeAndCheckAsync(Request(Method.PATCH, uri, jsonHeader, body.byteInputStream()), expectedStatus)
}

/**
 * Expects 204 only; any body on success is read and discarded.
 */
suspend fun HttpSession.deleteAsync(endpoint: String, id: String) {
  val uri = getRequestURI("$endpoint/$id")
  executeAndCheckAsync(Request(Method.DELETE, uri), 204)
}

/**
 * resp is a pair whose second element is the Response; with no status values given, all{} is true
 * and every response is treated as an error.
 */
suspend fun HttpSession.executeAndCheckAsync(request: Request, vararg status: Int): String {
  val resp = executeAsync(request)
  val responseCode = resp.second.statusCode
  if (status.all { it != responseCode }) {
    // The error body is read in full here, so it cannot be read again by the success path below.
    val body = resp.second.body.reader().use { it.readText() }
    // prefer a structured error message from the server if the body contains one
    val serverMessage = tryParseServerErrorResponseAsJson(body)
    if (serverMessage != null)
      throw JupyterRestClientErrorResponseException(
        responseCode,
        serverMessage.message,
        serverMessage.traceback,
        request,
        resp.second,
        body
      )
    else
      throw JupyterRestClientException(
        responseCode,
        "Error with connection to Jupyter: server responded with $responseCode on $request. " +
          "${status.contentToString()} was expected.",
        request,
        resp.second,
        body)
  }
  // The success body is decoded as UTF-8 and the reader is closed afterwards.
  return resp.second.body.bufferedReader(MIME.UTF8_CHARSET).use(BufferedReader::readText)
}


/**
 * Maps http to ws and https to wss, returns ws/wss URIs unchanged, and logs and returns any other
 * scheme, such as ftp, as it is.
 */
internal fun URI.httpToWs(): URI {
  val scheme = when (this.scheme) {
    "http" -> "ws"
    "https" -> "wss"
    "ws", "wss" -> return this
    else -> null
  }
  return if (scheme != null) URIBuilder(this).apply { setScheme(scheme) }.build()
  else {
    LOG.warn("Unknown scheme ${this.scheme}")
    this
  }
}


/**
 * Leaves exactly one slash at the join: "/a/" with "/b" gives "/a/b", and an empty child gives
 * "/a/".
 */
internal fun String.resolveURIPath(child: String): String =
  trimEnd('/') + "/" + child.trimStart('/')


/**
 * In unit-test mode the request is returned untouched; otherwise the copy drops the body, masks
 * credential headers and hides the token parameter.
 */
internal val HttpSession.Request.obfuscated: HttpSession.Request
  get() =
    if (ApplicationManager.getApplication().isUnitTestMode) this
    else HttpSession.Request(method, uri.obfuscated, headers.obfuscateHeaders(), null, redirectLimit)

// hides the value of the "token" query parameter
internal val URI.obfuscated: URI
  get() =
    if (ApplicationManager.getApplication().isUnitTestMode) this
    else URIBuilder(this)
      .setParameters(URLEncodedUtils.parse(query, null).map {
        // Only a parameter named exactly "token" is masked; the other parameters keep their values
        // and order.
        BasicNameValuePair(it.name, if (it.name == "token") "********" else it.value)
      })
      .build()

/**
 * The copy drops the body, replacing it with Unit, and keeps only the status and masked headers.
 */
internal val HttpSession.Response<*>.obfuscated: HttpSession.Response<*>
  get() =
    if (ApplicationManager.getApplication().isUnitTestMode) this
    else HttpSession.Response(statusCode, headers.obfuscateHeaders(), Unit)

/**
 * The name test catches Authorization and any header with "cookie" in its name; the value tests
 * mask any header whose value contains token, passw or secret. All tests ignore case, and the
 * original header name is kept.
 */
private fun Collection<Pair<String, String>>.obfuscateHeaders(): List<Pair<String, String>> =
  map { (n, v) ->
    val name = n.lowercase(Locale.getDefault())
    val value = v.lowercase(Locale.getDefault())
    n to when {
      name == "authorization" ||
      name.contains("cookie") ||
      value.contains("token") ||
      value.contains("passw") ||
      value.contains("secret")
      -> "********"
      else -> v
    }
  }

/**
 * Builds the exception but does not throw it, so the caller throws it; in unit-test mode it also
 * logs the attachments as a warning.
 */
internal fun unhandledResponseError(
  message: String,
  request: HttpSession.Request?,
  response: HttpSession.Response<*>?,
  responseContent: String? = null
): RuntimeExceptionWithAttachments {
  val exception = RuntimeExceptionWithAttachments(message,
    *unhandledResponseErrorAttachments(request, response, responseContent))
  if (ApplicationManager.getApplication().isUnitTestMode) {
    Logger.getInstance(HttpSession::class.java).warn("unhandledResponseError called in tests:\n" + DefaultLogger.attachmentsToString(exception), exception)
  }
  return exception
}

internal fun unhandledResponseErrorAttachments(
  request: HttpSession.Request?,
  response: HttpSession.Response<*>?,
  responseContent: String? = null
): Array<Attachment> {
  // Supplied responseContent wins. Otherwise, only an InputStream body is read, up to 0x10000
  // bytes. When read returns -1 at end of stream, it is coerced to 0, which stops the loop without
  // changing total.
  val partOfResponse: String? = responseContent
                                ?: (response?.body as? InputStream)?.let { stream ->
                                  try {
                                    val buffer = ByteArray(0x10000)
                                    var total = 0
                                    do {
                                      val read = stream.read(buffer, total, buffer.size - total).coerceAtLeast(0)
                                      total += read
                                    } while (total < buffer.size && read > 0)
                                    StandardCharsets.UTF_8.newDecoder().also { d ->
                                      d.onMalformedInput(CodingErrorAction.REPLACE)
                                      d.onUnmappableCharacter(CodingErrorAction.REPLACE)
                                      // Bytes that are not valid UTF-8 become "?" instead of
                                      // failing, so a truncated multibyte character at the 64 KiB
                                      // cut is still readable.
                                      d.replaceWith("?")
                                    }.decode(ByteBuffer.wrap(buffer, 0, total)).toString()
                                  }
                                  catch (err: Throwable) {
                                    // If reading or decoding fails, the stack trace text is
                                    // attached in place of the body.
                                    StringWriter().let {
                                      err.printStackTrace(PrintWriter(it))
                                      it.toString()
                                    }
                                  }
                                }
  // listOfNotNull drops the request or response attachment when that argument is null. Both
  // attachments use the masked copies, and the response text is the status, the headers, a blank
  // line and then the body part.
  return listOfNotNull(
    request?.obfuscated?.let {
      Attachment("request.txt", "${it.method} ${it.uri}\n${it.headers.joinToString("\n", transform = { (n, v) -> "$n: $v" })}")
    },
    response?.obfuscated?.let {
      Attachment(
        "response.txt",
        "${it.statusCode}\n${it.headers.joinToString("\n", transform = { (n, v) -> "$n: $v" })}\n\n$partOfResponse"
      )
    }
  ).toTypedArray()
}
