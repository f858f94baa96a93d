/*
 * Connects one notebook session to a Jupyter kernel over a lazily opened web socket, sends kernel
 * messages through it, and routes the kernel's replies to whoever asked. Each outgoing request
 * registers its execution callbacks under its own message id before it is sent. Incoming messages
 * are matched to those callbacks by parent message id and channel, after comm handlers, the web
 * front-end gateway and display-id re-dispatch have had a chance to consume them. The cached
 * connection future is shared under lock; it is dropped when a send finds the socket closed, and
 * that send is retried once. restart and deleteSession empty the callback and display-id tables.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.PreExecutionSourceModifier
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommOpenMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterDebugStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecuteRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputReplyMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeaderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterWebFrontEndGateway
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.SmartFMap
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class JupyterKernelClientImpl(
  project: Project,
  private val kernelSpec: JupyterKernelSpec,
  private val jupyterServer: JupyterServer,
  private val kernelId: String,
  private val sessionId: JupyterNotebookSessionId,
  private val frontEndApi: JupyterKernelToFrontEndApi
) : JupyterKernelClient {

  /**
   * Weak so this client does not keep the project alive; every use has to cope with a null result.
   */
  private val projectRef = WeakReference(project)

  /**
   * Immutable map replaced atomically on each openComm, so the socket thread reads a consistent
   * snapshot without locking.
   */
  private val commHandlerByCommId = AtomicReference<SmartFMap<String, (JupyterCommMessage) -> Unit>>(SmartFMap.emptyMap())

  /**
   * Guards only webSocketClient.
   */
  private var lock = Any()

  private val webFrontEndGateway = JupyterWebFrontEndGateway(frontEndApi)

  /**
   * Null until the first send, and again after a closed-socket failure or deleteSession;
   * concurrent senders share the same pending connection.
   */
  private var webSocketClient: CompletableFuture<JupyterKernelCommunicationClient>? = null

  /**
   * Keyed by the id of the outgoing request; incoming messages look it up by their parent message
   * id. The lists are concurrent because callbacks unregister themselves while messages are being
   * dispatched.
   */
  private val callbacks = ConcurrentHashMap<JupyterMessageId, MutableList<JupyterExecutionCallback>>()

  /**
   * Set from STATUS and DEBUG_EVENT messages that reach a callback; read to decide whether a lost
   * connection is reported.
   */
  @Volatile
  override var executionState: JupyterExecutionState? = null
    private set

  /**
   * Display id to the ids of the requests whose output carried it; plain maps with no locking.
   */
  private val displayIdToParentIds = mutableMapOf<String, Set<JupyterMessageId>>()
  /**
   * Reverse of displayIdToParentIds; a request listed here keeps its callbacks registered after
   * they finalize.
   */
  private val msgIdToDisplayId = mutableMapOf<JupyterMessageId, String>()


  @Throws(JupyterKernelTerminatedException::class)
  override fun execute(
    code: String,
    sessionId: JupyterNotebookSessionId,
    onMessageCreated: (JupyterMessageId) -> Unit,
    executionCallbacks: List<JupyterExecutionCallback>,
    silent: Boolean
  ) {
    // Throws IllegalStateException when the project was collected or disposed.
    val project = projectRef.get()?.takeIf { !it.isDisposed }
                  ?: error("Project was disposed")

    val amendedCode = PreExecutionSourceModifier.amendSource(project, sessionId, kernelSpec, code)

    val message = JupyterExecuteRequestMessageBuilder(amendedCode, sessionId.id, silent = silent).build()

    // Runs before the send, so the caller knows the id before any reply can arrive.
    onMessageCreated(message.header.messageId)

    // Each finalizeCallback unregisters only its own callback; the map entry goes away when the
    // last one finalizes.
    for (callback in executionCallbacks) {
      callback.finalizeCallback = {
        stopListeningMessageReply(message.header.messageId, callback)
      }
    }

    // Registered before sending, otherwise an early reply would find no callbacks to match.
    callbacks[message.header.messageId] = ContainerUtil.createConcurrentList(executionCallbacks)

    sendMessageOverWebSocket(message)
  }

  /**
   * Returns early for requests whose output carried a display id, so their callbacks stay
   * registered and keep receiving re-dispatched update_display_data.
   */
  private fun stopListeningMessageReply(messageId: JupyterMessageId, callback: JupyterExecutionCallback) {
    if (messageId in msgIdToDisplayId.keys) {
      return
    }

    callbacks[messageId]?.remove(callback)

    // Drops the emptied entry so finished request ids do not linger in the map.
    if (callbacks[messageId]?.isEmpty() == true) {
      callbacks.remove(messageId)
    }
  }

  @Throws(JupyterKernelTerminatedException::class)
  override fun openComm(targetName: String, handler: (JupyterCommMessage) -> Unit): String {
    val commId = UUID.randomUUID().toString()

    // Registered before comm_open is sent, so comm messages the kernel sends back find their
    // handler.
    commHandlerByCommId.updateAndGet { it.plus(commId, handler) }

    val message = JupyterCommOpenMessageBuilder(sessionId.id, targetName = targetName, commId = commId).build()

    sendMessageOverWebSocket(message)

    return commId
  }

  @Throws(JupyterKernelTerminatedException::class)
  override fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    // Without a callback the message is sent untracked; with one, any list already stored under
    // this id is replaced.
    if (callback != null) {
      val id = message.header.messageId

      val list = ContainerUtil.createConcurrentList<JupyterExecutionCallback>()

      callback.finalizeCallback = {
        stopListeningMessageReply(message.header.messageId, callback)
      }

      list.add(callback)
      callbacks[id] = list
    }

    sendMessageOverWebSocket(message)
  }

  /**
   * canRepeat allows exactly one retry: the first closed-socket failure drops the cached future
   * and recurses with canRepeat false, and a second closure is rethrown.
   */
  private fun sendMessageOverWebSocket(message: JupyterMessage, canRepeat: Boolean = true) {
    try {
      unwrapExecutionException {
        // Blocks the caller up to an hour while the connection is created; an ExecutionException
        // from a failed creation is unwrapped to its root cause.
        val session = getOrCreateWebSocketClientPromise()[1, TimeUnit.HOURS]

        // With no client, the message's callbacks are finalized and thereby unregistered, since no
        // reply can arrive; the return leaves sendMessageOverWebSocket itself because the wrapper
        // is inline.
        if (session == null) {
          finalizeAllCallbacks(message.header.messageId)

          return
        }

        session.send(message)
      }
    }
    catch (err: JupyterRestClientErrorResponseException) {
      when {
        // A 404 from the server while connecting is reported as a terminated kernel.
        err.code == 404 -> {
          throw JupyterKernelTerminatedException()
        }
        else -> {
          throw err
        }
      }
    }
    catch (err: JupyterWebSocketClientClosedException) {
      // Listeners on the project message bus learn of the closure for this message's session
      // before any retry.
      val project = projectRef.get()
      val sessionId = message.header.session

      if (project != null && sessionId != null) {
        project.messageBus.syncPublisher(JupyterKernelClientListener.TOPIC)
          .onWebSocketClosed(sessionId)
      }

      if (!canRepeat) {
        throw err
      }

      // Clearing under the lock makes the next getOrCreateWebSocketClientPromise open a fresh
      // connection.
      synchronized(lock) {
        webSocketClient = null
      }

      sendMessageOverWebSocket(message, canRepeat = false)
    }
  }

  private fun getOrCreateWebSocketClientPromise(): CompletableFuture<JupyterKernelCommunicationClient> {
    synchronized(lock) {
      if (webSocketClient == null) {
        // Creation runs on the application thread pool; the client calls back into
        // processWebSocketRawMessage and onWebSocketClosed.
        webSocketClient = CompletableFuture.supplyAsync({
                                                          jupyterServer.client.createWebSocketClientForKernel(
                                                          kernelId,
                                                          sessionId.id,
                                                          ::processWebSocketRawMessage,
                                                          ::onWebSocketClosed
                                                        )
                                                        }, AppExecutorUtil.getAppExecutorService())
      }

      return webSocketClient!!
    }
  }

  internal fun onWebSocketClosed(code: Int, reason: String, remote: Boolean) {
    // Only closures flagged as remote are treated as losing the runtime; other closures are
    // ignored.
    if (remote) {
      clearRuntimeOnExternalInterruptAndNotifyIsDisconnected()
    }
  }

  /**
   * Stages run in order and any stage that consumes the message returns: comm handler, web
   * front-end gateway, display-id re-dispatch, then callbacks matched by parent id.
   */
  internal fun processWebSocketRawMessage(message: JupyterMessage) {
    val parentMessageId = message.parentHeader?.messageId

    // may have comm handlers
    if (message.header.messageType == JupyterMessageType.COMM_MSG) {
      // A comm message whose comm id has no handler falls through to the later stages.
      val jupyterCommMessage = JupyterCommMessage(message)

      commHandlerByCommId.get()[jupyterCommMessage.commId]?.let {
        it(jupyterCommMessage)
        return
      }
    }

    // may have web front end callbacks
    if (webFrontEndGateway.processMessage(message)) {
      return
    }

    // Shows the input dialog on the EDT without returning, so matching callbacks also receive
    // onInputRequest.
    if (message.header.messageType == JupyterMessageType.INPUT_REQUEST) {
      launchEdt {
        onInputRequest(JupyterInputRequestMessage(message))
      }
    }

    // Falls through as well, so a shutdown reply still reaches the callbacks of its request.
    if (message.header.messageType == JupyterMessageType.SHUTDOWN_REPLY) {
      clearRuntimeOnExternalInterruptAndNotifyIsDisconnected()
    }

    // Only iopub output messages that have a parent take part in display-id tracking.
    if (message.parentHeader != null && message.channel == JupyterMessageChannel.IOPUB) {
      if (message.header.messageType in listOf(JupyterMessageType.DISPLAY_DATA,
                                               JupyterMessageType.UPDATE_DISPLAY_DATA,
                                               JupyterMessageType.EXECUTE_RESULT)) {
        val displayId = getDisplayId(message)
        if (!displayId.isNullOrBlank()) {
          val isHandled = handleDisplayId(displayId, message)
          if (isHandled) return
        }
      }
    }

    // for regular handlers we should know the parent message id
    if (parentMessageId == null) {
      LOG.info("Jupyter message arrived, but not processed because parent message id is absent: $message")

      return
    }

    // A callback registered for channel ANY receives messages from every channel.
    forAllCallbacks(parentMessageId) {
      if (it.channel == JupyterMessageChannel.ANY || it.channel == message.channel) {
        processMessageCallBack(message, it)
      }
    }
  }

  private fun finalizeAllCallbacks(messageId: JupyterMessageId) {
    forAllCallbacks(messageId) { it.finalizeCallback() }
  }

  private fun forAllCallbacks(messageId: JupyterMessageId, action: (JupyterExecutionCallback) -> Unit) {
    // Iterates a copy because finalizeCallback removes entries from the live list during the loop.
    val snapshot = callbacks[messageId]?.toList() ?: return

    for (callback in snapshot) {
      action(callback)
    }
  }

  /**
   * Example: request A emits display_data with display_id "d"; nothing is registered yet, so d
   * maps to {A}, A is recorded, and false lets A's callbacks handle it normally. Later request B
   * emits update_display_data for "d": a copy is re-dispatched as an update whose parent is A, and
   * true stops it reaching B. Had B emitted display_data instead, A would get the update and "d"
   * would map to {A, B}.
   */
  private fun handleDisplayId(displayId: String, message: JupyterMessage): Boolean {
    val msgId = message.parentHeader?.messageId ?: return false

    // re-dispatch a copy of the message as an update to every parent registered for this display id
    val parentIds = displayIdToParentIds[displayId]
    if (!parentIds.isNullOrEmpty()) {
      for (parentId in parentIds) {
        // A deep copy, so rewriting header, parent and transient leaves the original intact for
        // its own handling.
        val updateDisplayDataMessage = JupyterMessageBase(message.json.deepCopy(), message.buffers, (message as JupyterMessageBase).schema)

        (updateDisplayDataMessage.header as JupyterMessageHeaderBase).messageType = JupyterMessageType.UPDATE_DISPLAY_DATA
        (updateDisplayDataMessage.parentHeader as? JupyterMessageHeaderBase)?.messageId = parentId

        val transientNode = updateDisplayDataMessage.messageContent.get("transient")

        (transientNode as? ObjectNode)?.remove("display_id")

        // With display_id removed, the recursive call skips this display handling and goes
        // straight to the parent's callbacks.
        processWebSocketRawMessage(updateDisplayDataMessage)
      }
    }

    // update_display_data is delivered only through the registered parents
    if (message.header.messageType == JupyterMessageType.UPDATE_DISPLAY_DATA) {
      return true
    }

    // Builds a new set each time rather than mutating the stored one.
    displayIdToParentIds[displayId] = (displayIdToParentIds[displayId] ?: mutableSetOf()) + msgId
    msgIdToDisplayId[msgId] = displayId

    return false
  }

  /**
   * EXECUTE_RESULT, UPDATE_DISPLAY_DATA, STREAM and ERROR all arrive as onUpdateOutput; unlisted
   * types are only logged at debug level.
   */
  private fun processMessageCallBack(message: JupyterMessage, callback: JupyterExecutionCallback): Unit = when (message.header.messageType) {
    JupyterMessageType.STATUS -> {
      val statusMessage = JupyterStatusMessage(message)

      // Set once per matched callback, before that callback is notified; status messages without a
      // registered parent leave it unchanged.
      executionState = statusMessage.executionState

      callback.onStatus(statusMessage)
    }
    JupyterMessageType.EXECUTE_INPUT -> callback.onExecuteInput(message)
    JupyterMessageType.STREAM -> {
      if (LOG.isDebugEnabled) {
        LOG.debug(JupyterStreamOutput.fromMessage(message).text.joinToString("\n"))
      }
      callback.onUpdateOutput(message)
    }
    JupyterMessageType.EXECUTE_RESULT -> callback.onUpdateOutput(message)
    JupyterMessageType.EXECUTE_REPLY -> callback.onExecuteReply(message)
    JupyterMessageType.UPDATE_DISPLAY_DATA -> callback.onUpdateOutput(message)
    JupyterMessageType.DISPLAY_DATA -> callback.onDisplayData(message)
    JupyterMessageType.COMM_INFO_REPLY -> callback.onCommInfoReply(message)
    JupyterMessageType.INPUT_REQUEST -> callback.onInputRequest(JupyterInputRequestMessage(message))
    JupyterMessageType.ERROR -> callback.onUpdateOutput(message)
    JupyterMessageType.CLEAR_OUTPUT -> callback.onClearOutput(message)
    JupyterMessageType.INSPECT_REPLY -> callback.onInspectReply(message)
    JupyterMessageType.COMPLETE_REPLY -> callback.onCompleteReply(message)
    JupyterMessageType.DEBUG_REQUEST -> callback.onDebugRequest(message)
    JupyterMessageType.DEBUG_REPLY -> callback.onDebugReply(message)
    JupyterMessageType.DEBUG_EVENT -> {
      val debugStatusEvent = JupyterDebugStatusMessage(message)

      executionState = debugStatusEvent.executionState

      callback.onDebugEvent(message)
    }
    JupyterMessageType.KERNEL_INFO_REPLY -> callback.onKernelInfoReply(message)
    else -> {
      LOG.debug("Jupyter message arrived, but not processed: $message")
    }
  }

  /**
   * Must run on the EDT. Cancelling the multiline dialog interrupts the kernel instead of
   * replying, while a cancelled password dialog sends an empty string.
   */
  private fun onInputRequest(message: JupyterInputRequestMessage) {
    ThreadingAssertions.assertEventDispatchThread()

    val prompt = message.prompt ?: JupyterBundle.message("jupyter.enter.value")

    val variable = if (message.isPassword) {
      Messages.showPasswordDialog(projectRef.get(), prompt, JupyterBundle.message("jupyter.input.request.dialog"), Messages.getQuestionIcon()) ?: ""
    }
    else {
      Messages.showMultilineInputDialog(projectRef.get(),
                                        prompt,
                                        JupyterBundle.message("jupyter.input.request.dialog"),
                                        null,
                                        Messages.getQuestionIcon(),
                                        null)
    }

    if (variable == null) {
      launchBackground {
        interrupt()
      }

      return
    }

    // The reply reuses the session of the input request; without one, an error is logged and
    // nothing is sent.
    val sessionId = message.header.session ?: run {
      LOG.error("Session id is not defined")
      return
    }

    val inputReplyMessage = JupyterInputReplyMessageBuilder(variable, sessionId.id).build()

    // No callback, so the reply itself is not tracked.
    sendMessage(inputReplyMessage, null)
  }

  override suspend fun interrupt() {
    jupyterServer.client.interrupt(kernelId)
  }

  override suspend fun restart() {
    // Cleared before the restart request, so old requests stop matching anything from the
    // restarted kernel.
    callbacks.clear()
    displayIdToParentIds.clear()
    msgIdToDisplayId.clear()

    jupyterServer.client.restart(kernelId)
  }

  override suspend fun deleteSession() {
    callbacks.clear()
    displayIdToParentIds.clear()
    msgIdToDisplayId.clear()

    val notebook = (frontEndApi as? JupyterPreviewApiSocket)
      ?.virtualFile

    notebook?.let {
      CommStorage.getOrInit(it).clear()
    }

    // The cached future is swapped out under the lock; the client is closed once that future
    // completes, without waiting here.
    synchronized(lock) {
      val old = webSocketClient

      webSocketClient = null

      old
    }?.thenApply { it?.close() }

    // Failures while deleting the session are only logged at debug level.
    try {
      jupyterServer.client.deleteSession(sessionId.id)
    }
    catch (e: Exception) {
      if (LOG.isDebugEnabled) {
        LOG.debug("Error occurred on deleting Jupyter session $sessionId", e)
      }
    }
  }

  /**
   * Walks the cause chain through nested ExecutionExceptions and throws the first other cause, or
   * the innermost ExecutionException when its cause is null. Inline so that returns inside the
   * handler exit the caller.
   */
  private inline fun <T> unwrapExecutionException(handler: () -> T): T {
    try {
      return handler()
    }
    catch (err: ExecutionException) {
      var newErr: Throwable = err

      do {
        newErr = newErr.cause
                 ?: throw newErr
      }
      while (newErr is ExecutionException)

      throw newErr
    }
  }

  private fun clearRuntimeOnExternalInterruptAndNotifyIsDisconnected() {
    val project = projectRef.get()
                  ?: return

    val jupyterRuntimeService = JupyterRuntimeService.getInstance(project)
    val file = frontEndApi.virtualFile?.file

    // Without a backing file nothing is cleared and no notification is shown.
    if (file != null) {
      jupyterRuntimeService.clearRuntime(file)

      // The notification appears only if the last known state was BUSY when checked on the EDT; a
      // missing server config name becomes empty.
      launchEdt {
        if (executionState == JupyterExecutionState.BUSY) {
          val serverConfigName = jupyterServer.connectionParameters.config?.name ?: ""

          JupyterNotification.notifyDisconnect(projectRef.get(), serverConfigName)
        }
      }
    }
  }

  /**
   * Reads content.transient.display_id; null when transient is absent or not an object.
   */
  private fun getDisplayId(displayIdMessage: JupyterMessage): String? {
    val transientNode = displayIdMessage.messageContent.get("transient")
    return (transientNode as? ObjectNode)?.get("display_id")?.asText()
  }

  companion object {
    private val LOG = Logger.getInstance(JupyterKernelClientImpl::class.java)
  }
}
