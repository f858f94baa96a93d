package com.intellij.jupyter.core.jupyter.connections

import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.openapi.diagnostic.Logger

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

private const val JUPYTER_SERVER_PROCESS_CHECK_ALIVE_INTERVAL_IN_MILLIS: Long = 500

internal val LOG = Logger.getInstance(JupyterNotebookProcessHandler::class.java)

/**
 * Once the limit would be exceeded, everything buffered so far is dropped and only the new text is
 * kept, bounding memory at roughly the limit.
 */
internal fun StringBuilder.append(text: String, limit: Int) {
  if (this.length + text.length > limit) {
    this.setLength(0)
  }
  this.append(text)
}

/**
 * Tries to connect to a URI where the Jupyter server is expected to be listening.
 * It could refuse connection while the server is being launched, so we keep trying for a while.
 */
internal suspend fun waitUntilServerReachable(uri: URI) {
  // As long as:
  // - the `listening at uri:port` phrase appeared in the server output
  // - the process didn't die yet
  // ...it's not fail, but a race condition only.
  // That's why we poll again and again.
  val timeout = 5.seconds
  val finishPollingAt: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow().plus(timeout)
  var fails = 0
  var lastError: Exception? = null
  withContext(Dispatchers.IO) {
    // Each attempt uses a fresh socket; any byte of reply counts as reachable. Connection and I/O
    // failures are retried every 500 ms until the 5 second deadline passes.
    while (finishPollingAt.hasNotPassedNow() && coroutineContext.isActive) {
      Socket().use { socket ->
        try {
          // The read timeout is reset before every blocking step so no step runs past the
          // deadline; a null remainder ends polling quietly.
          socket.soTimeout = timeRemainsMillis(finishPollingAt) ?: return@withContext
          socket.connect(InetSocketAddress(uri.host, uri.port))
          yield() // Pause in case the coroutine is cancelled.
          socket.soTimeout = timeRemainsMillis(finishPollingAt) ?: return@withContext
          OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
            .apply {
              write("HEAD / HTTP/1.1\r\nHost: ${uri.host}:${uri.port}\r\nAccept: */*\r\n\r\n")
              flush()
            }
          yield()
          socket.soTimeout = timeRemainsMillis(finishPollingAt) ?: return@withContext
          if (socket.getInputStream().read() >= 0) return@withContext
          throw IOException("The server closed the connection without any answer")
        }
        catch (e: Exception) {
          // Only network failures are retried; any other exception, including cancellation,
          // propagates.
          when (e) {
            is ConnectException, is IOException -> Unit
            else -> throw e
          }
          fails++
          lastError = e
          delay(JUPYTER_SERVER_PROCESS_CHECK_ALIVE_INTERVAL_IN_MILLIS)
        }
      }
    }
  }
  // Failures are logged, not thrown, so callers proceed even if the server never answered.
  if (fails == 0) {
    return // We're fine.
  }
  if (LOG.isDebugEnabled) {
    LOG.debug("Jupyter declared that it listens on ${uri.host}:${uri.port} but failed to accept $fails consequent connections")
  }
  lastError?.let {
    LOG.warn("Jupyter server was expected to be reachable at ${uri.host}:${uri.port}, but the IDE didn't manage to connect in $timeout",
             it)
  }
}

/**
 * From a time mark to the current moment, designates how much time (in milliseconds) remains before the mark (if it's in the future).
 * If there is no time remaining (i.e. the mentioned time passed), returns null.
 */
private fun timeRemainsMillis(mark: TimeMark): Int? {
  return mark.elapsedNow().let {
    // elapsedNow is negative while the mark is still ahead; e.g. -1200 ms elapsed gives 1200.
    if (it.isNegative()) it.absoluteValue.inWholeMilliseconds.toInt()
    else null
  }
}

/**
 * The process of a Jupyter server that the IDE started. The server tells in its output where it
 * serves files from and at which URL, with which token, it can be reached.
 */
open class JupyterNotebookProcessHandler(process: Process, commandLine: String)
  : KillableColoredProcessHandler(process, commandLine, Charsets.UTF_8) {

  /**
   * A URL from the server's output, e.g. http://127.0.0.1:8888/tree?token=abc; token is null when
   * the URL has none.
   */
  data class ConnectionMatch(val protocol: String, val host: String, val port: Int, val token: String?)

  companion object {
    /** The line naming the server's root folder; group 1 is the folder. */
    val SERVER_PATH_PATTERN: Regex = Regex("""Serving notebooks from local directory: (.*\S)""")

    private val CONNECTION_PATTERN = Regex("""(https?)://([^\s:/?]+):(\d+)(?:/[^\s?]*)?(?:\?(?:\S*&)?token=([^\s&]+))?""")

    /** The first server URL in the text, or null when it holds none. */
    fun findConnectionPattern(text: String): ConnectionMatch? {
      val match = CONNECTION_PATTERN.find(text) ?: return null
      val (protocol, host, port, token) = match.destructured
      return ConnectionMatch(protocol, host, port.toInt(), token.ifEmpty { null })
    }
  }
}
