/*
 * Connects one notebook session to a Jupyter kernel over a lazily created web socket and routes
 * the kernel's messages back to registered callbacks. Outgoing requests go through execute or
 * sendMessage, which register callbacks under the request's message id and then hand off to
 * sendMessageOverWebSocket. That method takes the shared connection future under lock, and when
 * the socket turns out to be closed it kills the running execution, drops the future and retries
 * once. Incoming messages enter processWebSocketRawMessage, which tries comm handlers, the web
 * front-end gateway, shutdown detection and display-id fan-out before dispatching to global and
 * per-request callbacks. The display-id maps and executionState are shared between this incoming
 * path and deleteSession.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.impl.JupyterSessionCallbacksStorage
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.PreExecutionSourceModifier
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterDebugStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecuteRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeaderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.getDisplayId
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterWebFrontEndGateway
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartFMap
import com.intellij.util.concurrency.AppExecutorUtil
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterKernelClient(
  project: Project,
  private val kernelSpec: JupyterKernelSpec,
  private val jupyterServer: JupyterServer,
  private val kernelId: String,
  private val sessionId: JupyterNotebookSessionId,
  frontEndApi: JupyterKernelToFrontEndApi,
  private val virtualFile: VirtualFile,
) : Disposable.Default {


  /**
   * Held weakly so this client does not keep a closed project alive; every use checks the
   * reference for null.
   */
  private val projectRef = WeakReference(project)

  /**
   * Registered with Disposer so it is disposed together with this client; it supplies global
   * callbacks and callbacks keyed by request message id.
   */
  internal val callbacksStorage = JupyterSessionCallbacksStorage().also { Disposer.register(this, it) }

  /**
   * Holds an immutable map inside an atomic reference; lookups take a snapshot with get(), so
   * reading needs no lock.
   */
  private val commHandlerByCommId = AtomicReference(SmartFMap.emptyMap<String, (JupyterCommMessage) -> Unit>())

  /**
   * Guards webSocketClient; every read and write of that field in this class happens inside
   * synchronized(lock).
   */
  private var lock = Any()

  private val webFrontEndGateway = JupyterWebFrontEndGateway(frontEndApi)

  // Keeps the reference to web socket client for the current execution session.
  private var webSocketClient: CompletableFuture<JupyterKernelCommunicationClient>? = null

  /**
   * Volatile because it is written while messages are processed and read inside the EDT block of
   * clearRuntimeOnExternalInterruptAndNotifyIsDisconnected.
   */
  @Volatile
  var executionState: JupyterKernelState? = null
    private set

  /**
   * Maps a display id to every parent request whose output carried it, in insertion order, so
   * update_display_data can be fanned out to all of them.
   */
  private val displayIdToParentIds: MutableMap<String, Set<JupyterMessageId>> = LinkedHashMap()

  /**
   * Reverse direction of displayIdToParentIds, filled at the same point in handleDisplayId.
   */
  private val msgIdToDisplayId: MutableMap<JupyterMessageId, String> = LinkedHashMap()

  @Throws(JupyterKernelTerminatedException::class)
  fun execute(code: String, sessionId: JupyterNotebookSessionId, executionCallbacks: List<JupyterExecutionCallback>, silent: Boolean) {
    // Throws IllegalStateException both when the weak reference has been cleared and when the
    // project is already disposed.
    val project = (projectRef.get() ?: error("Project was disposed")).takeIf { !it.isDisposed } ?: error("Project was disposed")
    val preparedCode = PreExecutionSourceModifier.amendSource(project, sessionId, kernelSpec, code)
    val message = JupyterExecuteRequestMessageBuilder(preparedCode, sessionId, silent = silent).build()
    val msgId = message.header.messageId
    // Callbacks are registered before sending, because a reply that arrives earlier would find no
    // per-message callback for its parent id.
    callbacksStorage.registryMessageCallback(msgId, *executionCallbacks.toTypedArray())
    sendMessageOverWebSocket(message)
  }

  @Throws(JupyterKernelTerminatedException::class)
  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    callback?.let {
      val msgId = message.header.messageId
      callbacksStorage.registryMessageCallback(msgId, it)
    }
    sendMessageOverWebSocket(message)
  }


  /**
   * Marks the kernel busy ahead of its own status message; the disconnect notification in
   * clearRuntimeOnExternalInterruptAndNotifyIsDisconnected is only shown while the state is BUSY.
   */
  fun setBusyState() {
    executionState = JupyterKernelState.BUSY
  }

  /**
   * A REST 404 becomes JupyterKernelTerminatedException; a closed socket schedules killExecution,
   * resets the cached client and retries once with canRepeat false, so a second closed socket is
   * rethrown instead of recursing again.
   */
  private fun sendMessageOverWebSocket(message: JupyterMessage, canRepeat: Boolean = true) {
    try {
      unwrapExecutionException {
        // Blocks for up to one hour while the connection is created; unwrapExecutionException
        // strips ExecutionException so the catch clauses below see the real cause.
        val communicationClient = getOrCreateWebSocketClientPromise().get(1, TimeUnit.HOURS)
        if (communicationClient == null) {
          // If the connection future completed with null, the callbacks for this message are
          // disposed, because no reply will arrive for it.
          finalizeAllCallbacks(message.header.messageId)
          return
        }
        communicationClient.send(message)
      }
    }
    catch (err: JupyterRestClientErrorResponseException) {
      // A 404 from the server is treated as the kernel being gone; any other status code is
      // rethrown unchanged.
      if (err.code == 404) {
        throw JupyterKernelTerminatedException()
      }
      else {
        throw err
      }
    }
    catch (err: JupyterWebSocketClientClosedException) {
      val project = projectRef.get()
      val sessionId = message.header.sessionId

      // Execution is killed only when the project is still reachable and the message carries a
      // session id; this runs in the background so the sending thread is not held up.
      if (project != null && sessionId != null) {
        launchBackground {
          val backend = BackedNotebookVirtualFile.takeBackend(virtualFile)
          val executor = JupyterExecutionManager.getInstance(project, backend)
          executor.killExecution()
        }
      }

      if (!canRepeat) {
        throw err
      }
      // Clearing the field under lock makes the retry's getOrCreateWebSocketClientPromise start a
      // new connection: first send fails, field becomes null, the retry creates a new future, and
      // if that socket is also closed the error is thrown.
      synchronized(lock) {
        webSocketClient = null
      }
      sendMessageOverWebSocket(message, canRepeat = false)
    }
  }

  /**
   * Whichever caller finds the field null starts supplyAsync on the application executor under
   * lock; later callers share that same future until it is cleared. Two callbacks built from this
   * client are passed to createWebSocketClientForKernel.
   */
  private fun getOrCreateWebSocketClientPromise(): CompletableFuture<JupyterKernelCommunicationClient> {
    synchronized(lock) {
      if (webSocketClient == null) {
        webSocketClient = CompletableFuture.supplyAsync({
                                                          jupyterServer.client.createWebSocketClientForKernel(
                                                            kernelId, sessionId,
                                                            JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x1(this),
                                                            JupyterKernelClientGetOrCreateWebSocketClientPromiseClosure1x1x2(this))
                                                        }, AppExecutorUtil.getAppExecutorService())
      }
      return webSocketClient!!
    }
  }

  internal fun onWebSocketClosed(code: Int, reason: String, remote: Boolean) {
    // Only a close started by the remote side triggers cleanup; a close with remote false is
    // ignored.
    if (remote) {
      // Remote side has closed the socket
      launchBackground {
        clearRuntimeOnExternalInterruptAndNotifyIsDisconnected()
      }
    }
  }

  /**
   * Handling runs in order: a comm message with a registered handler is consumed, then the gateway
   * may consume the message, a shutdown_reply starts cleanup but continues, display-id handling
   * may consume it, and finally it goes to the global and per-parent callbacks.
   */
  internal fun processWebSocketRawMessage(message: JupyterMessage, shouldHandleDisplayId: Boolean = true) {
    val parentMessageId = message.parentHeader?.messageId
    message.takeIf {
      it.header.messageType == JupyterMessageType.COMM_MSG
    }?.let {
      val jupyterCommMessage = JupyterCommMessage(it)
      // A comm message whose commId has no handler falls through to the normal path below.
      val commHandler = commHandlerByCommId.get()[jupyterCommMessage.commId]
      if (commHandler != null) {
        commHandler(jupyterCommMessage)
        return
      }
    }

    // Handle web-kernel messages
    if (webFrontEndGateway.processMessage(message)) return

    if (message.header.messageType == JupyterMessageType.SHUTDOWN_REPLY) {
      // A shutdown reply that answers a shutdown_request counts as user-requested, so cleanup runs
      // with notify false and no disconnect notification is shown.
      val requestedByUser = message.parentHeader?.messageType == JupyterMessageType.SHUTDOWN_REQUEST

      launchBackground {
        clearRuntimeOnExternalInterruptAndNotifyIsDisconnected(!requestedByUser)
      }
    }


    // There can be many output messages (e.g. from collection) with the same display_id
    // They carry the same output, but should be displayed every time. So if we ignore output message with known display_id
    // (e.g. display them once) we should maintain "message id - callback" binding. We can store all the messages with
    // same display_id in some kind of map, but it can be very difficult to get the messages in immutable context
    // of "output container". The more simple approach is to classify them the only on message id, so each single
    // message will be displayed the only once, but can come with "update_display" message to update the content of
    // all the messages, affected by display_id
    if (shouldHandleDisplayId && message.parentHeader != null && message.channel == JupyterMessageChannel.IOPUB) {
      // Only these three output types are checked for a display id.
      val titleRequiredMessages = hashSetOf(JupyterMessageType.DISPLAY_DATA,
                                            JupyterMessageType.UPDATE_DISPLAY_DATA,
                                            JupyterMessageType.EXECUTE_RESULT)
      if (titleRequiredMessages.contains(message.header.messageType)) {
        val displayId = getDisplayId(message)
        if (!displayId.isNullOrBlank()) {
          // True is returned only for update_display_data, which has already been forwarded to the
          // known parents, so it is not dispatched to its own parent.
          val isHandledDisplayId = handleDisplayId(displayId, message)
          if (isHandledDisplayId) return
        }
      }
    }

    // Messages without a parent id cannot be matched to a request, so they are logged and dropped.
    if (parentMessageId == null) {
      LOG.info("Jupyter message arrived, but not processed because parent message id is absent: $message")
      return
    }

    // Global callbacks receive every dispatched message first, then the callbacks registered for
    // the parent request.
    for (callback in (callbacksStorage.globalCallbacks + callbacksStorage.getCallbacksForMessage(parentMessageId))) {
      processMessageCallBack(message, callback)
    }
  }

  /**
   * Disposes each callback registered for the message id so nothing keeps waiting on a reply.
   */
  private fun finalizeAllCallbacks(messageId: JupyterMessageId) {
    callbacksStorage.getCallbacksForMessage(messageId).forEach {
      Disposer.dispose(it)
    }
  }

  /**
   * Example: display_data with id "d" under request A records d → {A} and returns false, so A
   * shows it. Later display_data with "d" under B sends a copy retyped as update_display_data with
   * parent A, records d → {A, B} and returns false so B shows its own. An update_display_data with
   * "d" under C updates A and B and returns true; C is never recorded.
   */
  private fun handleDisplayId(displayId: String, message: JupyterMessage): Boolean {
    val parentMessageId = message.parentHeader?.messageId ?: return false
    val existing = displayIdToParentIds[displayId].orEmpty()

    // upd_display_data was called for known display_id. That means that we should forward these messages to all
    // same-display-id messages parents. This means that we emulate that these messages comes from them (actually
    // it come from another master message, but we don't care about)
    if (existing.isNotEmpty()) {
      // The JSON is deep-copied for each parent so that changing the header type and parent id
      // leaves the original and the other copies untouched.
      val updateMessages = existing.map { parentId ->
        message.json.deepCopy().let { json ->
          JupyterMessageBase(json.deepCopy(), message.buffers, (message as JupyterMessageBase).schema).also {
            (it.header as JupyterMessageHeaderBase).messageType = JupyterMessageType.UPDATE_DISPLAY_DATA
            (it.parentHeader as? JupyterMessageHeaderBase)?.messageId = parentId
          }
        }
      }

      for (jupyterMessageBase in updateMessages) {
        // shouldHandleDisplayId false stops each copy from entering handleDisplayId again and
        // fanning out a second time.
        processWebSocketRawMessage(jupyterMessageBase, shouldHandleDisplayId = false)
      }
    }

    // Forward only first message to keep `display_id` - `parent_msg_ids` map up-to-date
    // All update_display_data messages should be forwarded having this information
    if (message.header.messageType == JupyterMessageType.UPDATE_DISPLAY_DATA) return true

    displayIdToParentIds[displayId] = existing + parentMessageId
    msgIdToDisplayId[parentMessageId] = displayId
    return false
  }

  /**
   * Each message type maps to one callback method; status and debug_event also update
   * executionState from the message before calling back.
   */
  private fun processMessageCallBack(message: JupyterMessage, callback: JupyterExecutionCallback) {
    when (message.header.messageType) {
      JupyterMessageType.STATUS -> {
        val statusMessage = JupyterStatusMessage(message)
        executionState = statusMessage.executionState
        callback.onStatus(statusMessage)
      }
      JupyterMessageType.UPDATE_CLIENT_METADATA_REPLY -> callback.onClientMetadataReply(message)
      JupyterMessageType.EXECUTE_INPUT -> callback.onExecuteInput(message)
      JupyterMessageType.STREAM -> {
        // Stream text is parsed only when debug logging is on, so normal output avoids the extra
        // parsing.
        if (LOG.isDebugEnabled) {
          val streamOutput = JupyterStreamOutput.fromMessage(message)
          LOG.debug(streamOutput.text.joinToString("\n"))
        }
        callback.onUpdateOutput(message)
      }
      JupyterMessageType.EXECUTE_RESULT -> {
        callback.onUpdateOutput(message)
      }
      JupyterMessageType.EXECUTE_REPLY -> callback.onExecuteReply(message)
      JupyterMessageType.UPDATE_DISPLAY_DATA -> {
        callback.onUpdateOutput(message)
      }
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
      JupyterMessageType.KERNEL_INFO_REPLY -> {
        callback.onKernelInfoReply(message)
      }
      else -> LOG.debug("Jupyter message arrived, but not processed: $message")
    }
  }

  /**
   * Interrupts through the server's REST client by kernel id, without using the web socket.
   */
  suspend fun interrupt() {
    jupyterServer.client.interrupt(kernelId)
  }

  suspend fun deleteSession() {

    // Display mappings are dropped first so outputs of a later session are not treated as updates
    // to old requests.
    displayIdToParentIds.clear()
    msgIdToDisplayId.clear()

    val clientPromiseToClose: CompletableFuture<JupyterKernelCommunicationClient>?
    synchronized(lock) {
      // The future is detached under lock so a concurrent send creates a fresh connection instead
      // of using the one being closed.
      clientPromiseToClose = webSocketClient
      webSocketClient = null
    }
    // Closing is chained onto the future, so a connection still being created is closed once it is
    // ready, without blocking here.
    clientPromiseToClose?.thenApply {
      it?.close()
    }

    try {
      // Failures while deleting the server session are swallowed and only logged at debug level.
      jupyterServer.client.deleteSession(sessionId)
    }
    catch (e: Exception) {
      if (LOG.isDebugEnabled) {
        LOG.debug("Error occurred on deleting Jupyter session $sessionId", e)
      }
    }
  }

  // Rethrows the innermost cause of nested ExecutionExceptions
  private inline fun <T> unwrapExecutionException(handler: () -> T): T {
    try {
      return handler()
    }
    catch (err: ExecutionException) {
      // Example: ExecutionException(ExecutionException(IOException)) walks down to the IOException
      // and throws it; an ExecutionException with no cause is thrown itself.
      var newErr: Throwable = err
      do {
        newErr = newErr.cause ?: throw newErr
      }
      while (newErr is ExecutionException)
      throw newErr
    }
  }


  /**
   * Returns early only when the project reference is gone. The EDT block decides about the
   * notification alone: return@withContext leaves just that block, so killExecution below runs
   * whether or not the kernel was BUSY.
   */
  private suspend fun clearRuntimeOnExternalInterruptAndNotifyIsDisconnected(
    notify: Boolean = true,
  ) {
    val project = projectRef.get() ?: return

    withContext(Dispatchers.EDT) {
      if (executionState != JupyterKernelState.BUSY) return@withContext
      // An empty name is used when the connection has no config.
      val configName = jupyterServer.connectionParameters.config?.name ?: ""
      if (notify) {
        JupyterNotification.notifyDisconnect(projectRef.get(), configName)
      }
    }

    val backend = BackedNotebookVirtualFile.takeBackend(virtualFile)
    val executor = JupyterExecutionManager.getInstance(project, backend)
    executor.killExecution()
  }


  companion object {
    private val LOG = Logger.getInstance(JupyterKernelClient::class.java)
  }
}
