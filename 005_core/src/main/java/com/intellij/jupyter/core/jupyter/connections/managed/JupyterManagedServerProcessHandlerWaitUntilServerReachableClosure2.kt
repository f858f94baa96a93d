package com.intellij.jupyter.core.jupyter.connections.managed

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

// Polls the server with a HEAD request until it answers or the deadline passes.
internal class JupyterManagedServerProcessHandlerWaitUntilServerReachableClosure2(
  private val finishPollingAt: TimeSource.Monotonic.ValueTimeMark,
  private val uri: URI,
  private val fails: AtomicReference<Int?>,
  private val lastError: AtomicReference<Exception?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Stops at the deadline or when the coroutine is cancelled, whichever comes first.
    while (finishPollingAt.hasNotPassedNow() && scope.isActive) {
      val socket = Socket()
      try {
        try {
          // Each blocking step gets only the time left before the deadline; if none remains,
          // polling ends quietly.
          socket.soTimeout = finishPollingAt.timeRemainsMillis() ?: return
          socket.connect(InetSocketAddress(uri.host, uri.port))
          // Yields between blocking socket steps so cancellation is noticed promptly.
          yield()
          socket.soTimeout = finishPollingAt.timeRemainsMillis() ?: return

          socket.getOutputStream().writer().apply {
            // A bare HEAD request is enough; any reply byte proves the server answers HTTP.
            write("HEAD / HTTP/1.1\r\nHost: ${uri.host}:${uri.port}\r\nAccept: */*\r\n\r\n")
            flush()
          }

          yield()
          socket.soTimeout = finishPollingAt.timeRemainsMillis() ?: return
          @Suppress("USELESS_CAST") // Yes, this call would return an Integer and not just the char
          if ((socket.getInputStream().read() as Int) < 0) {
            throw IOException("The server closed the connection without any answer")
          }

          // One byte received counts as reachable; the socket is still closed by finally.
          return
        }
        catch (e: Exception) {
          when (e) {
            // the server is not yet reachable, and that's okay for now
            is ConnectException,  // usual connection error
            is IOException -> {  // can be either SocketTimeoutException or SocketException

              // The failure count starts from null, so the first failure records 1.
              fails.set((fails.get() ?: 0) + 1)
              lastError.set(e)
              // Waits half a second before retrying so a starting server is not flooded with
              // connects.
              delay(500)
            }
            else -> {
              // Anything that is not an I/O error, including cancellation, ends polling.
              throw e  // who knows what is it?
            }
          }
        }
      }
      finally {
        socket.close()
      }
    }
  }
}
