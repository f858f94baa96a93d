/*
 * Sends HTTP requests and opens WebSocket connections to one server, with both sharing one cookie
 * store. Each HTTP call builds an Apache fluent request and adds the session's base headers, the
 * call's own headers and an XSRF header read from that store. It then hands the request to a block
 * run on the IO dispatcher. The Apache client and its executor are built lazily on first use, with
 * proxy settings for baseURI, fixed timeouts and a redirect strategy that records each redirect's
 * context per thread.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.util.Disposer
import com.intellij.util.net.IdeHttpClientHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.HttpRequest
import org.apache.http.HttpResponse
import org.apache.http.client.CredentialsProvider
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.fluent.Executor
import org.apache.http.client.fluent.Request
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.client.LaxRedirectStrategy
import org.apache.http.protocol.HttpContext
import java.io.InputStream
import java.net.URI

class DefaultHttpSession(
  override var baseURI: URI
) : HttpSession {

    private val cookieStore = BasicCookieStore()
    private var defaultHeaders = listOf<Pair<String, String>>()
    /**
     * Set by the redirect strategy whenever the client follows a redirect on the current thread,
     * so it holds that thread's most recent redirect context, or null if none occurred there.
     */
    internal val lastRedirectContext = ThreadLocal.withInitial<HttpContext?> { null }
    /**
     * Built on first access and closed through Disposer when this session is disposed; proxy
     * settings are read from baseURI at that moment, so a later change to baseURI does not change
     * the proxy.
     */
    private val httpClient by lazy { createHttpClient() }
    /**
     * The executor shares cookieStore with the client, so Set-Cookie headers on responses it runs
     * update the store that xsrfToken and the WebSocket Cookie header read.
     */
    internal val httpRequestsExecutor by lazy { createExecutor() }


    /**
     * Replaces the list rather than merging, and only affects requests built after the call.
     */
    override fun setBaseHeaders(headers: List<Pair<String, String>>) {
        defaultHeaders = headers
    }

    /**
     * Takes the first cookie named _xsrf; with no such cookie it yields null and no XSRF header is
     * added.
     */
    override val xsrfToken: String? get() {
        return cookieStore.cookies
            .find { cookie -> cookie.name == XSRF_COOKIE_NAME }
            ?.value
    }

    override suspend fun executeAsync(request: HttpSession.Request): Pair<URI, HttpSession.Response<InputStream>> {
        // Stops here if the surrounding work is already cancelled, before any request is built.
        checkCanceled()

        val executorRequest = when (request.method) {
            HttpSession.Method.DELETE -> Request.Delete(request.uri)
            HttpSession.Method.GET -> Request.Get(request.uri)
            HttpSession.Method.PATCH -> Request.Patch(request.uri)
            HttpSession.Method.POST -> Request.Post(request.uri)
            HttpSession.Method.PUT -> Request.Put(request.uri)
        }

        // addHeader appends, so a name present in both base and request headers is sent twice,
        // base value first.
        defaultHeaders.forEach {
            executorRequest.addHeader(it.first, it.second)
        }

        request.headers.forEach {
            executorRequest.addHeader(it.first, it.second)
        }

        val xsrfToken = xsrfToken
        if (xsrfToken != null) {
            executorRequest.addHeader(XSRF_HEADER_NAME, xsrfToken)
        }

        request.body?.let {
            executorRequest.bodyStream(it)
        }

        // The final step runs inside withContext on Dispatchers.IO, keeping that block's blocking
        // work off the caller's dispatcher; its pair is returned as is.
        return withContext(Dispatchers.IO, DefaultHttpSessionExecuteAsyncClosure3(request, this, executorRequest))
    }

    override suspend fun createWebSocketClient(
        request: HttpSession.Request,
        onMessage: (JupyterMessage) -> Unit,
        onClose: (statusCode: Int, reason: String?, remote: Boolean) -> Unit
    ): Pair<HttpSession.Request, HttpSession.Response<JupyterKernelCommunicationClient?>> {
        val xsrfToken = xsrfToken

        // Header order mirrors executeAsync: base headers, request headers, the XSRF header when a
        // token exists, then one Cookie header joining every stored cookie as name=value with ";
        // ", e.g. two cookies give "a=1; b=2".
        request.copy(
            headers = defaultHeaders + request.headers +
                    listOfNotNull(
                        xsrfToken?.let {
                            Pair(XSRF_HEADER_NAME, it)
                        },
                        Pair("Cookie", cookieStore
                            .cookies
                            .joinToString(separator = "; ") { httpCookie ->
                                "${httpCookie.name}=${httpCookie.value}"
                            }
                        )
                    )
        ).apply {
            // The returned pair holds the caller's original request, while the socket client is
            // created from the copy carrying the merged headers.
            return Pair(
                request,
                JupyterWebSocketClient.create(
                    request = this,
                    onMessage = onMessage,
                    onClose = onClose
                )
            )
        }
    }

    /**
     * The HTTP client is registered with Disposer under this session, so it is closed on disposal
     * even though this body is empty.
     */
    override fun dispose() {
    }

    private fun createHttpClient(): CloseableHttpClient {
        return HttpClients
            .custom()
            .also {
                JupyterSSLWrapper.getInstance().wrapApacheHttpBuilder(it)
            }
            .setDefaultRequestConfig(createDefaultRequestConfig())
            .setDefaultCredentialsProvider(createCredentialsProvider())
            .setRedirectStrategy(object : LaxRedirectStrategy() {
                // Remembers the context of the last redirect for the current thread
                override fun getRedirect(
                    request: HttpRequest,
                    response: HttpResponse,
                    context: HttpContext
                ): HttpUriRequest {
                    // Stored before delegating so code on this thread can later inspect the
                    // redirect just followed.
                    lastRedirectContext.set(context)
                    super.getRedirect(request, response, context).let {
                        return it
                    }
                }
            })
            .build()
            .also {
                Disposer.register(this, Disposable {
                    it.close()
                })
            }
    }

    private fun createExecutor(): Executor {
        return Executor
            .newInstance(httpClient)
            .use(cookieStore)
    }

    private fun createDefaultRequestConfig(): RequestConfig {
        val requestConfig = RequestConfig
            .custom()
            .also {
                // Adds a proxy only when the IDE proxy settings apply to baseURI's authority.
                IdeHttpClientHelpers.ApacheHttpClient4.setProxyForUrlIfEnabled(
                    it, baseURI.authority
                )
            }

        // 10000 ms gives 10 seconds each for connecting, waiting for socket data and leasing a
        // pooled connection.
        return requestConfig
            .setCookieSpec("standard")
            .setRedirectsEnabled(true)
            .setConnectTimeout(CONNECTION_TIMEOUT)
            .setSocketTimeout(CONNECTION_TIMEOUT)
            .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
            .build()
    }

    private fun createCredentialsProvider(): CredentialsProvider {
        return BasicCredentialsProvider().also {
            // Fills in proxy credentials for baseURI's authority only when enabled; otherwise the
            // provider stays empty.
            IdeHttpClientHelpers.ApacheHttpClient4.setProxyCredentialsForUrlIfEnabled(
                it, baseURI.authority
            )
        }
    }

    companion object {
        private const val XSRF_COOKIE_NAME = "_xsrf"
        private const val XSRF_HEADER_NAME = "X-XSRFToken"
        private const val CONNECTION_TIMEOUT = 10000
    }
}
