/*
 * Shared helpers for the managed-server code: a poll interval, a logger, a size-capped
 * StringBuilder append and a deadline countdown.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.openapi.diagnostic.Logger
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark

internal const val JUPYTER_SERVER_PROCESS_CHECK_ALIVE_INTERVAL_IN_MILLIS = 500L

internal val LOG = Logger.getInstance(JupyterManagedServerProcessHandler::class.java)

internal fun StringBuilder.append(text: String, limit: Int) {
  // Clears rather than trims: with length 90, limit 100 and 20 new characters, the builder ends up
  // holding only those 20.
  if (length + text.length > limit) {
    setLength(0)
  }
  append(text)
}

/**
 * Milliseconds left until this mark, or null once the mark has been reached.
 */
@OptIn(ExperimentalTime::class)
internal fun TimeMark.timeRemainsMillis(): Int? {
  val duration = elapsedNow()
  // A negative elapsed time means the mark lies ahead, so -1500 ms yields 1500.
  if (duration.isNegative()) {
    return duration.absoluteValue.inWholeMilliseconds.toInt()
  }
  else {
    return null
  }
}
