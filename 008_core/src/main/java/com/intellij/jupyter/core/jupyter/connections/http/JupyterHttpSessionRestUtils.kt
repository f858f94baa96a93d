/*
 * Extension functions over HttpSession that build request URIs under the session's base URI, send
 * GET, POST, PUT, PATCH and DELETE requests, and turn replies into JSON nodes with the shared
 * jackson mapper. Each blocking variant wraps its suspend counterpart in
 * runBlockingMaybeCancellable. Every checked call goes through executeAndCheckAsync, which returns
 * the body text on an expected status and otherwise throws an exception carrying the request, the
 * response and the content. Further helpers switch URI schemes between ws and http forms, mask
 * credentials in requests, responses, headers and query strings for logs, and build attachments
 * for unexpected-response errors.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.tryParseServerErrorResponseAsJson
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Method
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Response
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.DefaultLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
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
import org.apache.http.message.BasicNameValuePair

/**
 * Content-Type header sent with every POST, PUT and PATCH here, since each body is JSON text.
 */
private val jsonHeader: List<Pair<String, String>> = listOf("Content-Type" to ContentType.APPLICATION_JSON.toString())

private val LOG = Logger.getInstance(HttpSession::class.java)

/**
 * The path is joined onto the base URI's path with resolveURIPath, so a base path /user/x/ and the
 * path api/kernels give /user/x/api/kernels. query is set verbatim as a custom query, and queryMap
 * entries are added as encoded parameters.
 */
fun HttpSession.getRequestURI(path: String, query: String? = null, queryMap: Map<String, String>? = null): URI {
  val uriBuilder = URIBuilder(baseURI)
    .setPath(baseURI.path.resolveURIPath(path))
  if (query != null) uriBuilder.setCustomQuery(query)
  queryMap?.forEach { (key, value) -> uriBuilder.addParameter(key, value) }
  return uriBuilder.build()
}

fun HttpSession.get(endpoint: String): List<ObjectNode> = runBlockingMaybeCancellable {
  getAsync(endpoint)
}

suspend fun HttpSession.getAsync(endpoint: String, queryMap: Map<String, String>? = null): List<ObjectNode> {
  val request = Request(Method.GET, getRequestURI(endpoint, queryMap = queryMap))
  val responseContent = executeAndCheckAsync(request, 200)
  // The reply must be a JSON array; elements that are not objects, such as strings or nested
  // arrays, are dropped instead of causing a failure.
  return jackson.readValue(responseContent, ArrayNode::class.java).asSequence().filterIsInstance<ObjectNode>().toList()
}

suspend fun HttpSession.getAsyncReturnStatus(endpoint: String, queryMap: Map<String, String>? = null): Int {
  val request = Request(Method.GET, getRequestURI(endpoint, queryMap = queryMap))
  // Unlike the checked calls, any status is returned as is, and the body is never read.
  val response = executeAsync(request).second
  return response.statusCode
}

fun HttpSession.get(endpoint: String, id: String): ObjectNode = runBlockingMaybeCancellable {
  getAsync(endpoint, id)
}

/**
 * The headers are sent as given, and a 200 reply is parsed as one JSON object.
 */
suspend fun HttpSession.getAsyncObject(uri: URI, headers: List<Pair<String, String>> = emptyList()): ObjectNode {
  val res = executeAndCheckAsync(Request(Method.GET, uri, headers), 200)
  return jackson.readValue(res, ObjectNode::class.java)
}

suspend fun HttpSession.getAsync(endpoint: String, id: String): ObjectNode {
  // id is appended as a further path segment, so the endpoint api/kernels and the id abc request
  // api/kernels/abc.
  val request = Request(Method.GET, getRequestURI("$endpoint/${id}"))
  val responseContent = executeAndCheckAsync(request, 200)
  return jackson.readValue(responseContent, ObjectNode::class.java)
}

inline fun <reified T : Any> HttpSession.getObject(endpoint: String, query: String? = null): T = runBlockingMaybeCancellable {
  getObjectAsync(endpoint, query)
}

/**
 * Inline and reified so that T's class is available to Jackson at run time.
 */
suspend inline fun <reified T : Any> HttpSession.getObjectAsync(endpoint: String, query: String? = null): T {
  val requestURI = getRequestURI(endpoint, query)
  val request = Request(Method.GET, requestURI)
  val responseContent = executeAndCheckAsync(request, 200)
  return try {
    jackson.readValue(responseContent, T::class.java)
  }
  catch (err: JsonProcessingException) {
    // A reply that does not map to T is rethrown with the request URI and the raw body attached as
    // response.json.
    throw RuntimeExceptionWithAttachments("GET $requestURI", err, Attachment("response.json", responseContent))
  }
}

fun HttpSession.post(
  endpoint: String,
  body: String,
  vararg expectedStatus: Int = intArrayOf(201, 204)
): ObjectNode? = runBlockingMaybeCancellable {
  postAsync(endpoint, body, *expectedStatus)
}

suspend fun HttpSession.postAsync(
  endpoint: String,
  body: String,
  vararg expectedStatus: Int = intArrayOf(201, 204)
): ObjectNode? {
  // Defaults accept 201 and 204; the body string goes out as the request entity with the JSON
  // header.
  val request = Request(Method.POST, getRequestURI(endpoint), headers = jsonHeader, body = body.byteInputStream())
  val responseContent = executeAndCheckAsync(request, *expectedStatus)
  // An empty response body (e.g. 204 No Content) yields null
  return when {
    responseContent.isNotEmpty() -> jackson.readValue(responseContent, ObjectNode::class.java)
    else -> null
  }
}

suspend fun HttpSession.postObjectAsync(uri: URI, body: ObjectNode, vararg expectedStatus: Int = intArrayOf(201, 204)): ObjectNode? {
  // The ObjectNode is serialized with toString before sending.
  val res = executeAndCheckAsync(Request(Method.POST, uri, jsonHeader, body.toString().byteInputStream()), *expectedStatus)
  // 201 returns a json object, 204 nothing
  return if (res.isNotEmpty()) jackson.readValue(res, ObjectNode::class.java) else null
}

fun HttpSession.put(endpoint: String, body: String, vararg expectedStatus: Int = intArrayOf(200, 201)): String =
  runBlockingMaybeCancellable {
    putAsync(endpoint, body, *expectedStatus)
  }

/**
 * Returns the raw reply text, which is empty if the server sent no body; 200 and 201 are accepted
 * by default.
 */
suspend fun HttpSession.putAsync(endpoint: String, body: String, vararg expectedStatus: Int = intArrayOf(200, 201)): String {
  return executeAndCheckAsync(
    request = Request(Method.PUT, getRequestURI(endpoint), headers = jsonHeader, body = body.byteInputStream()),
    status = *expectedStatus
  )
}

fun HttpSession.patch(endpoint: String, body: String, expectedStatus: Int = 200): String = runBlockingMaybeCancellable {
  patchAsync(endpoint, body, expectedStatus)
}

/**
 * Takes a single expected status, unlike post and put, which accept several.
 */
suspend fun HttpSession.patchAsync(endpoint: String, body: String, expectedStatus: Int = 200): String {
  return executeAndCheckAsync(
    request = Request(Method.PATCH, getRequestURI(endpoint), headers = jsonHeader, body = body.byteInputStream()),
    expectedStatus
  )
}

fun HttpSession.delete(endpoint: String, id: String): Unit = runBlockingMaybeCancellable {
  deleteAsync(endpoint, id)
}

suspend fun HttpSession.deleteAsync(endpoint: String, id: String) {
  // Only 204 counts as success, so a 200 reply to a delete throws.
  val request = Request(Method.DELETE, getRequestURI("$endpoint/${id}"))
  executeAndCheckAsync(request, 204)
}

/**
 * executeAsync returns a pair whose second element is the response; both branches read the body
 * stream to its end.
 */
suspend fun HttpSession.executeAndCheckAsync(request: Request, vararg status: Int): String {
  val response = executeAsync(request).second

  if (response.statusCode in status) {
    // A matching status returns the whole body decoded as UTF-8.
    return response.body.bufferedReader(Charsets.UTF_8).use { it.readText() }
  }
  else {
    val content = response.body.reader().use { it.readText() }
    // An error body that parses as a server error yields JupyterRestClientErrorResponseException
    // with its message and traceback; anything else yields JupyterRestClientException, whose
    // message lists the expected codes, for example [204].
    val json = tryParseServerErrorResponseAsJson(content)
    if (json != null) {
      throw JupyterRestClientErrorResponseException(
        response.statusCode,
        json.message,
        json.traceback,
        request, response, content
      )
    }
    throw JupyterRestClientException(response.statusCode, "Error with connection to Jupyter: server responded with ${response.statusCode} on $request. ${status.contentToString()} was expected.", request, response, content)
  }
}

/**
 * ws becomes http and wss becomes https; http and https come back unchanged, and any other scheme
 * is logged and returned unchanged.
 */
fun URI.wsToHttp(): URI {
  val scheme = when (scheme) {
    "ws" -> "http"
    "wss" -> "https"
    "http", "https" -> return this
    else -> {
      LOG.warn("Unknown scheme $scheme")
      return this
    }
  }
  return URIBuilder(this).setScheme(scheme).build()
}

/**
 * Mirror of wsToHttp: http becomes ws and https becomes wss, while ws and wss pass through.
 */
fun URI.httpToWs(): URI {
  val scheme = when (scheme) {
    "ws", "wss" -> return this
    "http" -> "ws"
    "https" -> "wss"
    else -> {
      LOG.warn("Unknown scheme $scheme")
      return this
    }
  }
  return URIBuilder(this).setScheme(scheme).build()
}

/**
 * Exactly one slash joins the parts: a/ with /b and a with b both give a/b, and an empty child
 * leaves a trailing slash.
 */
fun String.resolveURIPath(child: String): String = trimEnd('/') + "/" + child.trimStart('/')

/**
 * In unit test mode the request is returned unchanged; otherwise the copy keeps the method and
 * redirect limit, masks the URI and headers, and carries no body.
 */
val Request.obfuscated: Request
  get() = if (ApplicationManager.getApplication().isUnitTestMode) this
  else Request(method, uri.obfuscated, obfuscateHeaders(headers), null, redirectLimit)

val URI.obfuscated: URI
  get() = if (ApplicationManager.getApplication().isUnitTestMode) this
  else URIBuilder(this)
    .setParameters(URLEncodedUtils.parse(query, null).map {
      // Only a query parameter named exactly token is masked; every other parameter keeps its
      // value.
      BasicNameValuePair(it.name, if (it.name == "token") "********" else it.value)
    })
    .build()

/**
 * The body is replaced by Unit, so the masked copy never holds the response stream.
 */
val Response<*>.obfuscated: Response<*>
  get() = if (ApplicationManager.getApplication().isUnitTestMode) this
  else Response(statusCode, obfuscateHeaders(headers), Unit)

// Masks header values that may carry credentials
private fun obfuscateHeaders(headers: Collection<Pair<String, String>>): List<Pair<String, String>> =
  headers.map { (rawName, rawValue) ->
    val name = rawName.lowercase(Locale.getDefault())
    // Names and values are lowercased, so the checks ignore case; for example, X-Api-Key: abc is
    // kept, while Cookie: a=1 is masked.
    val value = rawValue.lowercase(Locale.getDefault())
    val isSecret = name == "authorization" || "cookie" in name ||
                   "token" in name || "passw" in name || "secret" in name ||
                   "token" in value || "passw" in value || "secret" in value
    // The header name keeps its original case; only the value is replaced.
    rawName to if (isSecret) "********" else rawValue
  }

/**
 * Builds the exception without throwing it; in unit test mode it is also logged together with its
 * attachments.
 */
fun unhandledResponseError(
  message: String,
  request: Request?,
  response: Response<*>?,
  responseContent: String? = null
): RuntimeExceptionWithAttachments =
  RuntimeExceptionWithAttachments(message, *unhandledResponseErrorAttachments(request, response, responseContent)).also {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      logger<HttpSession>().warn("unhandledResponseError called in tests:\n" + DefaultLogger.attachmentsToString(it), it)
    }
  }

/**
 * Returns zero to two attachments, request.txt and response.txt, each present only when its
 * argument is non-null and built from the masked copy.
 */
fun unhandledResponseErrorAttachments(
  request: Request?,
  response: Response<*>?,
  responseContent: String? = null
): Array<Attachment> {
  // Reads at most the first 64 KiB of an unconsumed response body
  val partOfResponse = responseContent ?: (response?.body as? InputStream)?.let { body ->
    try {
      val arr = ByteArray(65536)
      var offset = 0
      do {
        // One read may return fewer bytes than asked, so reads repeat until end of stream, where
        // -1 adds nothing, or until the 65536-byte buffer is full.
        val read = body.read(arr, offset, arr.size - offset)
        offset += read.coerceAtLeast(0)
      }
      while (read > 0 && offset < arr.size)
      // Malformed bytes, including a multibyte character cut at the 64 KiB limit, decode to ?
      // instead of throwing.
      val decoder = StandardCharsets.UTF_8.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("?")
      }
      decoder.decode(ByteBuffer.wrap(arr, 0, offset)).toString()
    }
    catch (err: Throwable) {
      // If reading or decoding fails, the stack trace stands in for the body text.
      StringWriter().also { err.printStackTrace(PrintWriter(it)) }.toString()
    }
  }
  return listOfNotNull(
    request?.obfuscated?.run {
      Attachment("request.txt", "$method $uri\n" + headers.joinToString("\n") { (name, value) -> "$name: $value" })
    },
    response?.obfuscated?.run {
      Attachment("response.txt", "$statusCode\n" + headers.joinToString("\n") { (name, value) -> "$name: $value" } + "\n\n" + partOfResponse)
    }
  ).toTypedArray()
}

/**
 * The URI for logs: user info and query parameter values (tokens, passwords) are replaced by `***`.
 */
fun URI.getObfuscated(): String {
  // Each parameter keeps its name and loses its value, so a=1&flag becomes a=***&flag.
  val hiddenQuery = rawQuery?.split('&')?.joinToString("&") { param -> param.substringBefore('=') + if ('=' in param) "=***" else "" }
  // The fragment is dropped, and the host, port and path are rebuilt through the multi-argument
  // URI constructor.
  return URI(scheme, if (rawUserInfo != null) "***" else null, host, port, path, null, null).toString() +
         (hiddenQuery?.let { "?$it" } ?: "")
}
