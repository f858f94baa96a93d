/*
 * Extension functions that hold a Debug Adapter Protocol exchange with a Jupyter kernel. Each
 * function builds a DAP request object with the sequence number the caller gives, and nothing here
 * increments it. The two senders at the end turn that request into a Jackson ObjectNode, wrap it
 * in a debug request message tagged with the session id, and suspend until a callback resumes the
 * coroutine. sendRequestAndWaitForResponse hands the wait to a separate callback class, while
 * sendRequestAndWaitForEvent resumes on the first debug event an optional predicate accepts.
 */
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterSessionClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.http.getObfuscated
import com.intellij.jupyter.py.debugger.remote.JupyterRemoteDebugLog.LOG
import com.intellij.jupyter.py.debugger.remote.dap.AttachRequestArguments
import com.intellij.jupyter.py.debugger.remote.dap.AttachRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.ConfigurationDoneRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.ContinueArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.ContinueRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.DisconnectArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.DisconnectRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.EvaluateArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.EvaluateRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.InitializeRequest
import com.intellij.jupyter.py.debugger.remote.dap.NextArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.NextRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.Request
import com.intellij.jupyter.py.debugger.remote.dap.ScopesArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.ScopesRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetBreakpointsArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetBreakpointsRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetVariableArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.SetVariableRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.SourceBreakpointImpl
import com.intellij.jupyter.py.debugger.remote.dap.SourceImpl
import com.intellij.jupyter.py.debugger.remote.dap.StackTraceArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.StackTraceRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInTargetsArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInTargetsRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.ThreadRequestImpl
import com.intellij.jupyter.py.debugger.remote.dap.VariablesArgumentsImpl
import com.intellij.jupyter.py.debugger.remote.dap.VariablesRequestImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Key in a message's content that names the event kind; isStoppedEvent compares its text with
 * stoppedEventValue.
 */
private val eventFieldName: String = "event"
private val stoppedEventValue: String = "stopped"


@Suppress("unused")
suspend fun JupyterNotebookSession.initializeRequest(seq: Int, clientID: String, clientName: String, adapterID: String): JupyterMessage {
  // No predicate is passed, so the call resumes on the first debug event of any kind, not on the
  // initialize reply itself.
  val initializeRequest = InitializeRequest(seq, clientID = clientID, clientName = clientName, adapterID = adapterID)
  return sendRequestAndWaitForEvent(initializeRequest)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.attach(seq: Int): JupyterMessage {
  // The arguments carry a null __restart; the connect map is created empty and nothing in this
  // function fills it.
  val r = AttachRequestImpl(seq, object : AttachRequestArguments {
    override val __restart: Void? = null
    val connect = mutableMapOf<String, Any>()
  })

  return sendRequestAndWaitForEvent(r)
}

@Suppress("unused")
suspend fun JupyterSessionClient.dumpCell(content: ObjectNode, clientId: String): JupyterMessage {
  // Goes through JupyterSessionClient rather than a notebook session, so the message is tagged
  // with the given clientId instead of a session id.
  val message = JupyterDumpCellRequestMessageBuilder(content, clientId).build()

  return suspendCancellableCoroutine { cont ->
    sendMessage(message, object : JupyterExecutionCallbackAdapter() {

      override fun onDebugReply(message: JupyterMessage) {
        // The callback is disposed before the continuation resumes; resuming the same continuation
        // a second time would throw IllegalStateException.
        Disposer.dispose(this as Disposable)
        cont.resume(message)
      }
    })
  }
}

@Suppress("unused")
suspend fun JupyterNotebookSession.setBreakpoints(seq: Int,
                                                  path: String,
                                                  breakpointLines: Collection<Int>): JupyterMessage {
  // Each line becomes one SourceBreakpointImpl, in the collection's iteration order; under DAP, an
  // empty collection sends an empty list, which clears the source's breakpoints.
  val sourceBreakpoints = mutableListOf<SourceBreakpointImpl>()
  breakpointLines.forEach {
    sourceBreakpoints.add(SourceBreakpointImpl(it))
  }
  // sourceModified is always false, so the adapter is told the file has not changed since it was
  // last loaded.
  val req = SetBreakpointsRequestImpl(seq, SetBreakpointsArgumentsImpl(SourceImpl(path = path), sourceBreakpoints, sourceModified = false))

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.configurationDone(seq: Int): JupyterMessage {
  // configurationDone is sent with null arguments; it marks the end of the setup requests sent
  // before it, such as setBreakpoints.
  val req = ConfigurationDoneRequestImpl(seq, null)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.threads(seq: Int): JupyterMessage {
  // threads and threadsAlive send the same request; this one resumes on the first debug event of
  // any kind, and threadsAlive waits on the response path instead.
  val req = ThreadRequestImpl(seq)

  return sendRequestAndWaitForEvent(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.threadsAlive(seq: Int): JupyterMessage {
  val req = ThreadRequestImpl(seq)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.stackTrace(seq: Int, threadId: Int): JupyterMessage {
  // Only threadId varies between calls; the two trailing zero arguments are fixed.
  val args = StackTraceArgumentsImpl(threadId, 0, 0)
  val req = StackTraceRequestImpl(seq, args)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.scopes(seq: Int, frameId: Int): JupyterMessage {
  val args = ScopesArgumentsImpl(frameId)
  val req = ScopesRequestImpl(seq, args)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.variables(seq: Int, variablesReference: Int): JupyterMessage {
  val args = VariablesArgumentsImpl(variablesReference)
  val req = VariablesRequestImpl(seq, args)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.disconnect(seq: Int): JupyterMessage {
  // terminateDebuggee = false asks the adapter to detach and leave the kernel process running; the
  // call resumes on the first debug event.
  val args = DisconnectArgumentsImpl(terminateDebuggee = false)
  val req = DisconnectRequestImpl(seq, args)

  return sendRequestAndWaitForEvent(req)
}

/**
 * textValue() is null for a non-text node, so a missing or non-string "event" field makes this
 * false rather than throwing.
 */
internal val JupyterMessage.isStoppedEvent: Boolean
  get() = messageContent.has(eventFieldName) && messageContent.get(eventFieldName).textValue() == stoppedEventValue

@Suppress("unused")
suspend fun JupyterNotebookSession.continueAndWaitForStop(seq: Int, threadId: Int): JupyterMessage {
  val args = ContinueArgumentsImpl(threadId)
  val req = ContinueRequestImpl(seq, args)

  // Events other than "stopped" (output, continued and so on) are ignored, and the coroutine stays
  // suspended until a stop arrives or it is cancelled.
  return sendRequestAndWaitForEvent(req, { it.isStoppedEvent })
}

@Suppress("unused")
suspend fun JupyterNotebookSession.next(seq: Int, threadId: Int): JupyterMessage {
  val args = NextArgumentsImpl(threadId)
  val req = NextRequestImpl(seq, args)

  // The comparison with true makes a null result from NextStopPredicate count as "keep waiting",
  // the same as false.
  return sendRequestAndWaitForEvent(req, { NextStopPredicate.get(it) == true })
}

@Suppress("unused")
suspend fun JupyterNotebookSession.evaluate(seq: Int, frameId: Int, expression: String): JupyterMessage {
  // The fixed "repl" context tells the adapter that the expression comes from an interactive
  // console in the given frame.
  val args = EvaluateArgumentsImpl(expression, frameId, "repl")
  val req = EvaluateRequestImpl(seq, args)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.setVariable(seq: Int, variablesReference: Int, name: String, value: String): JupyterMessage {
  val args = SetVariableArgumentsImpl(variablesReference, name, value)
  val req = SetVariableRequestImpl(seq, args)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.stepInTargets(seq: Int, frameId: Int): JupyterMessage {
  val args = StepInTargetsArgumentsImpl(frameId)
  val req = StepInTargetsRequestImpl(seq, args)

  return sendRequestAndWaitForResponse(req)
}

@Suppress("unused")
suspend fun JupyterNotebookSession.stepIn(seq: Int, threadId: Int, targetId: Int?): JupyterMessage {
  // A null targetId is passed through unchanged, as a plain step into the next call rather than
  // into a chosen target.
  val args = StepInArgumentsImpl(threadId, targetId = targetId)
  val req = StepInRequestImpl(seq, args)

  return sendRequestAndWaitForEvent(req, { StepInStopPredicate.get(it) == true })
}

/**
 * The predicate is not used here; it is only forwarded to the callback class, which performs the
 * match.
 */
internal suspend fun JupyterNotebookSession.sendRequestAndWaitForResponse(request: Request,
                                                                          predicate: ((JupyterMessage) -> Boolean)? = null): JupyterMessage {
  val content = jackson.convertValue(request, ObjectNode::class.java)
  val message = JupyterDebugRequestMessageBuilder(content, sessionId.id).build()

  // The guard keeps the message from being turned into a string when debug logging is off.
  if (LOG.isDebugEnabled) {
    LOG.debug("Sending: $message")
  }

  // Suspends until the callback resumes cont; if the caller is cancelled first, a
  // CancellationException is thrown, and the message already handed to sendMessage is not
  // recalled.
  return suspendCancellableCoroutine { cont ->
    sendMessage(message, JupyterKernelClientRemoteDebugExtensionsSendRequestAndWaitForResponseClosure2x2(predicate, this, cont))
  }
}

internal suspend fun JupyterNotebookSession.sendRequestAndWaitForEvent(request: Request,
                                                                       predicate: ((JupyterMessage) -> Boolean)? = null): JupyterMessage {
  // Prepared the same way as in sendRequestAndWaitForResponse; only the kind of incoming message
  // that ends the wait differs.
  val content = jackson.convertValue(request, ObjectNode::class.java)
  val message = JupyterDebugRequestMessageBuilder(content, sessionId.id).build()

  if (LOG.isDebugEnabled) {
    LOG.debug("Sending: $message")
  }

  return suspendCancellableCoroutine { cont ->
    sendMessage(message, object : JupyterExecutionCallbackAdapter() {

      override fun onDebugEvent(message: JupyterMessage) {
        // With a null predicate the first debug event is accepted; events the predicate rejects
        // are dropped without logging, and the callback stays registered.
        if (predicate == null || predicate.invoke(message)) {
          writeToDebugLog(message)

          // Disposing before resuming means a later matching event cannot call resume on an
          // already resumed continuation, which would throw IllegalStateException.
          Disposer.dispose(this as Disposable)
          cont.resume(message)
        }
      }
    })
  }
}

internal fun JupyterNotebookSession.writeToDebugLog(message: JupyterMessage) {
  if (LOG.isDebugEnabled) {
    LOG.debug("""Received:
        | 
        |${jackson.writerWithDefaultPrettyPrinter().writeValueAsString(message.json)} 
        |
        |from ${this.connectionParameters.location.uri.getObfuscated()}""".trimMargin())
  }
}
