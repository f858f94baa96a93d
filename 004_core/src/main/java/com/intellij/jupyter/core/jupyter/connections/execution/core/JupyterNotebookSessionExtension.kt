/*
 * Sends one Jupyter request (kernel info, an execute of a fixed code string, or an interrupt) on a
 * notebook session and suspends until the matching reply arrives or a timeout passes. Each sender
 * builds its message from the session id and pairs it with a one-off waiter callback that
 * completes its deferred on one kind of reply. It then hands both to executeAndWait, which turns
 * the outcome into a Result.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecuteRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInterruptRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelInfoMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

suspend fun JupyterNotebookSession.sendKernelInfoRequestAndWaitReply(timeout: Duration = 10.seconds): Result<JupyterMessage> {
  val request = JupyterKernelInfoMessageBuilder(sessionId.id).build()
  val callback = object : JupyterWaiterExecutionCallback<JupyterMessage>() {
    override fun onKernelInfoReply(message: JupyterMessage) {
      // Completing the deferred with the reply ends the wait; replies of other kinds are not
      // handled by this override.
      getDeferred().complete(message)
    }
  }
  return executeAndWait(request, callback, timeout)
}

suspend fun JupyterNotebookSession.sendValidateTaskAndWaitReply(code: String = "1091994", timeout: Duration = 1.minutes): Result<JupyterMessage> {
  // This is a non-silent execute with stopOnError set, and only its execute reply, not any output
  // message, completes the wait.
  val request = JupyterExecuteRequestMessageBuilder(code, sessionId.id, silent = false, stopOnError = true).build()
  val callback = object : JupyterWaiterExecutionCallback<JupyterMessage>() {
    override fun onExecuteReply(message: JupyterMessage) {
      getDeferred().complete(message)
    }
  }
  return executeAndWait(request, callback, timeout)
}

suspend fun JupyterNotebookSession.sendInterruptRequestAndWaitReply(timeout: Duration = 10.seconds): Result<JupyterMessage> {
  val request = JupyterInterruptRequestMessageBuilder(sessionId.id).build()
  val callback = object : JupyterWaiterExecutionCallback<JupyterMessage>() {
    override fun onInterruptReply(message: JupyterMessage) {
      getDeferred().complete(message)
    }
  }
  return executeAndWait(request, callback, timeout)
}

// Waits for the callback's reply within the timeout; the callback is disposed whenever waiting fails.
private suspend fun JupyterNotebookSession.executeAndWait(
  request: JupyterMessage,
  callback: JupyterWaiterExecutionCallback<JupyterMessage>,
  timeout: Duration
): Result<JupyterMessage> {
  return try {
    supervisorScope {
      withTimeout(timeout, JupyterNotebookSessionExtensionExecuteAndWaitClosure2x1(this@executeAndWait, request, callback))
    }
  }
  catch (e: TimeoutCancellationException) {
    Disposer.dispose(callback)
    thisLogger().info("Timeout exception $timeout for $request")
    Result.failure(e)
  }
  catch (e: CancellationException) {
    Disposer.dispose(callback)
    thisLogger().debug("Canceled execution of request $request")
    throw e
  }
  catch (e: Throwable) {
    Disposer.dispose(callback)
    Result.failure(e)
  }
}
