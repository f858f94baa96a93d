/*
 * Carries all message traffic for one kernel session. Outgoing requests share one lazily created
 * socket client held as a future, and the request's callbacks are registered under its message id
 * first. Incoming messages go, in order, to comm handlers, the web front-end gateway, shutdown
 * handling, display-id fan-out and finally the global and per-request callbacks. executionState is
 * updated from status and debug events. When the socket closes remotely or a shutdown reply
 * arrives, it decides whether to notify the user and kill the running execution. Disposal clears
 * the display-id maps and marks the client disposed; the kernel client, callbacks storage and any
 * created socket client are disposed with it.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.client.JupyterKernelClient
import com.intellij.jupyter.core.executor.kernel.session.impl.JupyterSessionCallbacksStorage
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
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
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel.IOPUB
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeaderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType.*
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.getDisplayId
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterWebFrontEndGateway
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each opened execution session to some Jupyter connection has own [JupyterSessionClient]
 */
class JupyterSessionClient(
  project: Project,
  private val kernelSpec: JupyterKernelSpec,
  private val client: JupyterKernelClient,
  val connectionParameters: JupyterConnectionParameters,
  frontEndApi: JupyterKernelToFrontEndApi,
  private val virtualFile: VirtualFile,
  private val sessionId: JupyterNotebookSessionId,
) : Disposable {
  /**
   * [NOTE] - After this point any mutation with client state doesn't trigger any more user activity so no actions with
   * session or client state or background threads should be performed
   * Any late messages should be just ignored
   */
  private val isDisposed = AtomicBoolean(false)

  /**
   * Held weakly so this client does not keep the project reachable; each use handles a cleared
   * reference by throwing, skipping the step or returning early.
   */
  private val projectRef = WeakReference(project)

  /**
   * Registered as a child so stored callbacks are disposed together with this client.
   */
  internal val callbacksStorage = JupyterSessionCallbacksStorage().also {
    Disposer.register(this, it)
  }

  /**
   * Immutable map swapped atomically, so incoming COMM_MSG lookups need no lock; a handler found
   * here consumes the message before any other routing.
   */
  private val commHandlerByCommId = AtomicReference<SmartFMap<String, (JupyterCommMessage) -> Unit>>(SmartFMap.emptyMap())

  /**
   * Guards every read and write of webSocketClient, so concurrent senders get the same future and
   * a reset cannot race with creation.
   */
  private var lock = Object()

  private val webFrontEndGateway = JupyterWebFrontEndGateway(frontEndApi)

  /**
   * Null until the first send, and set back to null after a closed-socket error so the next send
   * builds a new client. A future that resolves to null means no socket could be created or this
   * client was disposed meanwhile.
   */
  private var webSocketClient: CompletableFuture<JupyterKernelCommunicationClient?>? = null

  /**
   * Written from message handling and setBusyState and read on the EDT during disconnect handling,
   * hence volatile. A BUSY value is what makes a remote close or shutdown reply notify the user
   * and kill execution.
   */
  @Volatile
  var executionState: JupyterKernelState? = null
    private set

  /**
   * Holds parent message ids for each displayId
   */
  private val displayIdToParentIds = mutableMapOf<String, Set<JupyterMessageId>>()

  /**
   * Holds displayId for each parent message id
   */
  private val msgIdToDisplayId = mutableMapOf<JupyterMessageId, String>()

  init {
    // Ties the kernel client's lifetime to this session client.
    Disposer.register(this, client)
  }

  /**
   * The flag is read only when socket creation finishes, so a socket created after disposal is
   * disposed at once instead of being registered.
   */
  override fun dispose() {
    displayIdToParentIds.clear()
    msgIdToDisplayId.clear()
    isDisposed.set(true)
  }

  /**
   * Throws IllegalStateException if the project is gone. Callbacks are registered under the
   * request's message id before sending, so a reply arriving immediately on the socket thread
   * already finds them.
   */
  @Throws(JupyterKernelTerminatedException::class)
  fun execute(code: String, sessionId: JupyterNotebookSessionId, executionCallbacks: List<JupyterExecutionCallback>, silent: Boolean) {
    val project = projectRef.get()
    if (project == null || project.isDisposed) throw IllegalStateException("Project was disposed")

    val amendedCode = PreExecutionSourceModifier.amendSource(project, sessionId, kernelSpec, code)

    val executeMessage = JupyterExecuteRequestMessageBuilder(amendedCode, sessionId.id, silent = silent).build()
    val msgId = executeMessage.header.messageId
    callbacksStorage.registryMessageCallback(msgId, *executionCallbacks.toTypedArray())
    sendMessageOverWebSocket(executeMessage)
  }

  /**
   * Without a callback, replies to this message reach only the global callbacks.
   */
  @Throws(JupyterKernelTerminatedException::class)
  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    if (callback != null) {
      val msgId = message.header.messageId
      callbacksStorage.registryMessageCallback(msgId, callback)
    }
    sendMessageOverWebSocket(message)
  }

  /**
   * Marks the kernel as busy
   */
  fun setBusyState() {
    // A later STATUS message for this session overwrites the value.
    executionState = JupyterKernelState.BUSY
  }

  /**
   * Waits up to an hour for the shared socket client. If the future resolves to null, the
   * message's callbacks are disposed instead of sending. A 404 from the REST layer becomes
   * JupyterKernelTerminatedException. A closed socket kills the running execution in the
   * background, drops the cached future and retries once with canRepeat false; a second
   * closed-socket error is rethrown.
   */
  private fun sendMessageOverWebSocket(message: JupyterMessage, canRepeat: Boolean = true) {
    try {
      if (LOG.isDebugEnabled) LOG.debug("${message.header.session ?: "null"} Send ${message.header.messageType}: ${message.messageContent}")
      // Exceptions thrown inside the creation supplier arrive wrapped in ExecutionException;
      // unwrapping them lets the catch clauses below see the real type.
      unwrapExecutionException {
        val webSocketClient = getOrCreateWebSocketClientPromise().get(1, TimeUnit.HOURS)
                              ?: return finalizeAllCallbacks(message.header.messageId)
        webSocketClient.send(message)
      }
    }
    catch (err: JupyterRestClientErrorResponseException) {
      throw if (err.code == 404) JupyterKernelTerminatedException() else err
    }
    catch (err: JupyterWebSocketClientClosedException) {
      val project = projectRef.get()
      val sessionId = message.header.session

      if (project != null && sessionId != null) {
        launchBackground {
          JupyterExecutionManager.getInstance(project, BackedNotebookVirtualFile.takeBackend(virtualFile)).killExecution()
        }
      }

      if (!canRepeat) throw err
      // Clearing under the lock makes getOrCreateWebSocketClientPromise start a fresh connection
      // for the retry.
      synchronized(lock) {
        webSocketClient = null
      }
      sendMessageOverWebSocket(message, canRepeat = false)
    }
  }

  /**
   * Creation runs once per reset on the application executor pool; until the field is cleared,
   * every caller receives the same future.
   */
  private fun getOrCreateWebSocketClientPromise(): CompletableFuture<JupyterKernelCommunicationClient?> {
    synchronized(lock) {
      if (webSocketClient == null) {
        webSocketClient = CompletableFuture.supplyAsync(Supplier {
          val webSocketClient2 = client.createWebSocketClientForKernel(
            onMessage = this::processWebSocketRawMessage,
            onClose = this::onWebSocketClosed
          ) ?: return@Supplier null
          // The client may have been disposed while the socket was being built; disposing the
          // socket here keeps it from outliving this client, and null makes the sender finalize
          // the message's callbacks.
          if (isDisposed.get()) {
            Disposer.dispose(webSocketClient2)
            return@Supplier null
          }
          else {
            Disposer.register(this@JupyterSessionClient, webSocketClient2)
            return@Supplier webSocketClient2
          }
        }, AppExecutorUtil.getAppExecutorService())
      }
      return webSocketClient!!
    }
  }

  /**
   * Only a close initiated by the remote side triggers cleanup; a local close is just logged.
   */
  internal fun onWebSocketClosed(code: Int, reason: String?, remote: Boolean) {
    if (LOG.isDebugEnabled) LOG.debug("WebSocket closed: $code $reason")
    if (remote) {
      launchBackground {
        clearRuntimeOnExternalInterruptAndNotifyIsDisconnected()
      }
    }
  }

  /**
   * Returns early when a comm handler or the gateway consumes the message, or when a display-id
   * update has been redirected. A SHUTDOWN_REPLY starts cleanup but still falls through to the
   * callbacks.
   */
  internal fun processWebSocketRawMessage(message: JupyterMessage, shouldHandleDisplayId: Boolean = true) {
    if (LOG.isDebugEnabled) LOG.debug("${message.header.session ?: "null"} Receive ${message.header.messageType}: ${message.messageContent}")
    val parentMsgId = message.parentHeader?.messageId
    if (message.header.messageType == COMM_MSG) {
      val jupyterCommMessage = JupyterCommMessage(message)
      val jupyterCommMsgHandler = commHandlerByCommId.get()[jupyterCommMessage.commId]
      if (jupyterCommMsgHandler != null) {
        jupyterCommMsgHandler(jupyterCommMessage)
        return
      }
    }
    if (webFrontEndGateway.processMessage(message)) {
      return
    }
    if (message.header.messageType == SHUTDOWN_REPLY) {
      // A reply whose parent is a SHUTDOWN_REQUEST suppresses the disconnect notification; any
      // other shutdown reply shows it.
      val isUserInitiated = message.parentHeader?.messageType == SHUTDOWN_REQUEST
      launchBackground { clearRuntimeOnExternalInterruptAndNotifyIsDisconnected(isUserInitiated.not()) }
    }
    // Copies re-dispatched by handleDisplayId pass false here, which stops them from being fanned
    // out again.
    if (shouldHandleDisplayId && message.parentHeader != null && message.channel == IOPUB) {
      if (setOf(DISPLAY_DATA, UPDATE_DISPLAY_DATA, EXECUTE_RESULT).contains(message.header.messageType)) {
        val displayId = message.getDisplayId()
        if (!displayId.isNullOrBlank()) {
          val isHandled = handleDisplayId(displayId, message)
          if (isHandled) return
        }
      }
    }
    // Without a parent id the message cannot be matched to any registered request, so even global
    // callbacks do not see it.
    if (parentMsgId == null) {
      LOG.info("Jupyter message arrived, but not processed because parent message id is absent: $message")
      return
    }

    // Global callbacks come first, then those of the originating request; each is invoked through
    // processMessageCallBack.
    val callbacks = callbacksStorage.getGlobalCallbacks() + callbacksStorage.getCallbacksForMessage(parentMsgId)
    for (callback in callbacks) {
      processMessageCallBack(message, callback)
    }
  }

  /**
   * Used when a message could not be sent, so its waiting callbacks are released instead of
   * waiting forever.
   */
  private fun finalizeAllCallbacks(msgId: JupyterMessageId) {
    val callbacks = callbacksStorage.getCallbacksForMessage(msgId)
    for (callback in callbacks) Disposer.dispose(callback)
  }

  /**
   * Example: request m1 emits DISPLAY_DATA with display id d. Nothing is registered yet, so d maps
   * to {m1} and false lets m1's callbacks receive it. Later, request m2 sends UPDATE_DISPLAY_DATA
   * for d. A copy retyped as UPDATE_DISPLAY_DATA with parent m1 goes to m1's callbacks, and true
   * stops m2 from seeing the original. A DISPLAY_DATA from m2 would instead also register m2,
   * giving {m1, m2}.
   */
  private fun handleDisplayId(displayId: String, message: JupyterMessage): Boolean {
    val msgId = message.parentHeader?.messageId ?: return false
    val childMsgIds = displayIdToParentIds[displayId]
    if (!childMsgIds.isNullOrEmpty()) {
      // rename messages as if they were UPDATE_DISPLAY_DATA, and process them
      // must process synchronously, otherwise the correct order of messages cannot be guaranteed
      for (childMsgId in childMsgIds) {
        message.json.deepCopy()
        val updatedMessage = JupyterMessageBase(message.json.deepCopy(), message.buffers, (message as JupyterMessageBase).schema)
        (updatedMessage.header as JupyterMessageHeaderBase).messageType = UPDATE_DISPLAY_DATA
        (updatedMessage.parentHeader as? JupyterMessageHeaderBase)?.messageId = childMsgId
        processWebSocketRawMessage(updatedMessage, shouldHandleDisplayId = false)
      }
    }
    if (message.header.messageType == UPDATE_DISPLAY_DATA) return true
    // register displayId for processing messages in the future
    val exists = displayIdToParentIds.getOrPut(displayId) { emptySet() }
    // Set union ignores a parent id that is already registered, so repeated displays from one
    // request fan out only once.
    displayIdToParentIds[displayId] = exists + msgId
    // Written here and cleared on dispose; a parent keeps only the last display id it produced.
    msgIdToDisplayId[msgId] = displayId
    return false
  }

  /**
   * Called once per callback for each message, so a STATUS message may write executionState
   * several times with the same value. Types not listed are only debug-logged.
   */
  private fun processMessageCallBack(message: JupyterMessage, callback: JupyterExecutionCallback) {
    when (message.header.messageType) {
      STATUS -> {
        val statusMessage = JupyterStatusMessage(message)
        // Status is recorded once per callback that receives the message. The last value seen
        // wins, and it drives the BUSY check used on disconnect. Only the statuses of this
        // session's requests count: the kernel also reports other clients' requests on its control
        // channel (the server's kernel_info when a socket connects) as idle while this session's
        // cell still runs.
        if (message.parentHeader?.session == sessionId) {
          executionState = JupyterKernelState.byValue(statusMessage.executionState.value)
        }
        callback.onStatus(statusMessage)
      }
      EXECUTE_INPUT -> callback.onExecuteInput(message)
      STREAM -> callback.onUpdateOutput(message)
      EXECUTE_RESULT -> callback.onUpdateOutput(message)
      EXECUTE_REPLY -> callback.onExecuteReply(message)
      UPDATE_DISPLAY_DATA -> callback.onUpdateOutput(message)
      DISPLAY_DATA -> callback.onDisplayData(message)
      COMM_INFO_REPLY -> callback.onCommInfoReply(message)
      INPUT_REQUEST -> callback.onInputRequest(JupyterInputRequestMessage(message))
      ERROR -> callback.onUpdateOutput(message)
      CLEAR_OUTPUT -> callback.onClearOutput(message)
      INSPECT_REPLY -> callback.onInspectReply(message)
      COMPLETE_REPLY -> callback.onCompleteReply(message)
      DEBUG_REQUEST -> callback.onDebugRequest(message)
      DEBUG_REPLY -> callback.onDebugReply(message)
      DEBUG_EVENT -> {
        val debugStatusEvent = JupyterDebugStatusMessage(message)
        // Unlike STATUS, debug events update the state regardless of which session sent them.
        executionState = JupyterKernelState.byValue(debugStatusEvent.executionState.value)
        callback.onDebugEvent(message)
      }

      KERNEL_INFO_REPLY -> callback.onKernelInfoReply(message)
      SHUTDOWN_REPLY -> callback.onShutdownReply(message)
      INTERRUPT_REPLY -> callback.onInterruptReply(message)
      UPDATE_CLIENT_METADATA_REPLY -> callback.onClientMetadataReply(message)
      else -> LOG.debug("Jupyter message arrived, but not processed: $message")
    }
  }

  /**
   * Example: ExecutionException(ExecutionException(JupyterWebSocketClientClosedException))
   * rethrows the inner closed-socket exception. The walk stops at the first cause that is not an
   * ExecutionException. An ExecutionException with no cause is rethrown as is.
   */
  private inline fun <T> unwrapExecutionException(handler: () -> T): T {
    try {
      return handler()
    }
    catch (err: ExecutionException) {
      var newErr: Throwable = err
      while (true) {
        val cause = newErr.cause ?: break
        newErr = cause
        if (newErr !is ExecutionException) break
      }
      throw newErr
    }
  }

  /**
   * The busy check and the notification run on the EDT. If the kernel was not BUSY, nothing
   * happens and no notification is shown. The connection label is empty when the config has no
   * name.
   */
  private suspend fun clearRuntimeOnExternalInterruptAndNotifyIsDisconnected(notify: Boolean = true) {
    val project = projectRef.get() ?: return
    val wasBusy = withContext(Dispatchers.EDT) {
      if (executionState != JupyterKernelState.BUSY) return@withContext false
      val connectionLabel = connectionParameters.config?.name ?: ""
      if (notify) {
        JupyterNotification.notifyDisconnect(projectRef.get(), connectionLabel)
      }
      true
    }
    if (!wasBusy) return
    val backend = BackedNotebookVirtualFile.takeBackend(virtualFile)
    val executionManager = JupyterExecutionManager.getInstance(project, backend)
    val session = executionManager.session ?: return
    // Skips the kill when the manager's current session belongs to another client, so a stale
    // client cannot stop a newer session's execution.
    if (session.internalClient != this) return
    executionManager.killExecution()
  }

  companion object {

    private val LOG = Logger.getInstance(JupyterSessionClient::class.java)
  }
}
