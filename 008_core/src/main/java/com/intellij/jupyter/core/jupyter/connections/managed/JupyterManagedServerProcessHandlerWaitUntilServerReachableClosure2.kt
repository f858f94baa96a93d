/*
 * Repeatedly opens a socket to the URI's host and port, sends an HTTP HEAD request and waits for a
 * single byte of reply. Any byte ends the polling. Each failed attempt increments the shared fails
 * counter and stores its exception in lastError, so the caller can inspect both afterwards.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

/**
 * Polls the Jupyter Server using a simple socket connection until it answers,
 * the deadline passes or the scope is no longer active.
 */
@OptIn(ExperimentalTime::class)
internal class JupyterManagedServerProcessHandlerWaitUntilServerReachableClosure2(
  private val finishPollingAt: TimeSource.Monotonic.ValueTimeMark,
  private val uri: URI,
  private val fails: AtomicReference<Int?>,
  private val lastError: AtomicReference<Exception?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    while (finishPollingAt.hasNotPassedNow() && scope.isActive) {
      val socket = Socket()
      try {
        // The remaining time is recomputed before each phase. A null result means the deadline has
        // passed, which ends the loop without counting a failure.
        val initialTimeout = finishPollingAt.timeRemainsMillis() ?: break
        socket.soTimeout = initialTimeout
        socket.connect(InetSocketAddress(uri.host, uri.port))
        // yield throws if the scope was cancelled. That exception is not an IOException, so the
        // catch rethrows it.
        yield()

        val writeTimeout = finishPollingAt.timeRemainsMillis() ?: break
        socket.soTimeout = writeTimeout
        val writer = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
        writer.write("HEAD / HTTP/1.1\r\nHost: ${uri.host}:${uri.port}\r\nAccept: */*\r\n\r\n")
        writer.flush()
        yield()

        val readTimeout = finishPollingAt.timeRemainsMillis() ?: break
        socket.soTimeout = readTimeout
        val result = socket.getInputStream().read()
        // A read of -1 means end of stream. It is turned into an IOException so that it counts as
        // a failed attempt and is retried.
        if (result < 0) {
          throw IOException("The server closed the connection without any answer")
        }
        break
      }
      catch (exc: Exception) {
        if (exc is ConnectException || exc is IOException) {
          fails.set((fails.get() ?: 0) + 1)
          lastError.set(exc)
          // Read and write timeouts are IOExceptions too, so they also land here and are retried
          // 500 ms later.
          delay(JUPYTER_SERVER_PROCESS_CHECK_ALIVE_INTERVAL_IN_MILLIS)
        }
        else {
          throw exc
        }
      }
      finally {
        socket.close()
      }
    }
  }
}
