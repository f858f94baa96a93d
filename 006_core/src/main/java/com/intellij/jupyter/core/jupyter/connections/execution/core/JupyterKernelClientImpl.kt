/*
 * Sends Jupyter protocol messages to one kernel over a web socket that is created lazily, and
 * routes the kernel's replies back to the callers that asked for them. execute, openComm and
 * sendMessage first record a handler under the new message's id or comm id, then pass the message
 * to sendMessageOverWebSocket. That method shares one connection future guarded by lock and
 * retries once when the socket turns out to be closed. processWebSocketRawMessage offers each
 * incoming message to several consumers in a fixed order: comm handlers, the web front-end
 * gateway, input prompts, display-id fan-out, and finally the callbacks keyed by parent message
 * id. restart and deleteSession clear this routing state, and deleteSession also drops the
 * connection.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterWebSocketClientClosedException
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
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel as MessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeaderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType as MessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterWebFrontEndGateway
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.SmartFMap
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.ThreadingAssertions
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Serves the kernel kernelId within sessionId. The project is held only weakly, so execute refuses
 * to run once the project is gone or disposed.
 */
class JupyterKernelClientImpl(
    project: Project,
    private val kernelSpec: JupyterKernelSpec,
    private val jupyterServer: JupyterServer,
    private val kernelId: String,
    private val sessionId: JupyterNotebookSessionId,
    private val frontEndApi: JupyterKernelToFrontEndApi
) : JupyterKernelClient {
    private val projectRef = WeakReference(project)
    /**
     * An immutable SmartFMap swapped atomically, so readers take a snapshot without locking and
     * openComm adds entries with updateAndGet.
     */
    private val commHandlerByCommId = AtomicReference(SmartFMap.emptyMap<String, (JupyterCommMessage) -> Unit>())
    /**
     * Guards only webSocketClient; the other maps are not touched under it.
     */
    private var lock = Any()
    private val webFrontEndGateway: JupyterWebFrontEndGateway = JupyterWebFrontEndGateway(frontEndApi)
    /**
     * Stays null until the first send; it is reset to null after a closed socket or in
     * deleteSession, so the next send opens a new connection.
     */
    private var webSocketClient: CompletableFuture<JupyterKernelCommunicationClient>? = null
    /**
     * Keyed by the id of the request; incoming messages are matched to it through their parent
     * header id, and an entry disappears once its last callback finalizes.
     */
    private val callbacks: MutableMap<JupyterMessageId, MutableList<JupyterExecutionCallback>> =
        ConcurrentHashMap<JupyterMessageId, MutableList<JupyterExecutionCallback>>()
    /**
     * Set while STATUS or DEBUG_EVENT messages are delivered to a registered callback; volatile so
     * readers on other threads see the latest value.
     */
    @Volatile
    override var executionState: JupyterExecutionState? = null
        private set
    /**
     * For each display id, the ids of the requests whose outputs carried it; later messages with
     * that display id are copied to each of these requests as updates.
     */
    private val displayIdToParentIds: MutableMap<String, Set<JupyterMessageId>> = LinkedHashMap()

    /**
     * Requests that created a display; stopListeningMessageReply keeps their callbacks registered
     * so later display updates can still reach them.
     */
    private val msgIdToDisplayId: MutableMap<JupyterMessageId, String> = LinkedHashMap()

    /**
     * Reports the new message id through onMessageCreated, then registers the callbacks before
     * sending, so replies that arrive at once find them. Each callback's finalizer removes only
     * that callback.
     */
    @Throws(JupyterKernelTerminatedException::class)
    override fun execute(
        code: String,
        sessionId: JupyterNotebookSessionId,
        onMessageCreated: (JupyterMessageId) -> Unit,
        executionCallbacks: List<JupyterExecutionCallback>,
        silent: Boolean
    ) {
        val project = projectRef.get()
        if (project == null || project.isDisposed) {
            throw IllegalStateException("Project was disposed")
        }
        val amendedCode = PreExecutionSourceModifier.amendSource(project, sessionId, kernelSpec, code)
        val message: JupyterMessage =
            JupyterExecuteRequestMessageBuilder(amendedCode, sessionId, silent = silent).build()
        onMessageCreated(message.header.messageId)
        for (it1 in executionCallbacks) {
            it1.setFinalizeCallback { this.stopListeningMessageReply(message.header.messageId, it1) }
        }
        callbacks[message.header.messageId] = executionCallbacks.toMutableList()
        sendMessageOverWebSocket(message)
    }

    /**
     * Returns without doing anything for requests that own a display id, so their callbacks keep
     * receiving update_display_data. Otherwise it removes the callback and drops the key once its
     * list is empty.
     */
    private fun stopListeningMessageReply(messageId: JupyterMessageId, callback: JupyterExecutionCallback) {
        if(msgIdToDisplayId.containsKey(messageId))
            return
        callbacks[messageId]?.remove(callback)
        if (callbacks[messageId]?.isEmpty() == true) {
            callbacks.remove(messageId)
        }
    }

    /**
     * Registers the handler before comm_open is sent, so the kernel's first comm_msg already finds
     * it; the random UUID serves as the comm id returned to the caller.
     */
    @Throws(JupyterKernelTerminatedException::class)
    override fun openComm(targetName: String, handler: (JupyterCommMessage) -> Unit): String {
        val commId = UUID.randomUUID().toString()
        commHandlerByCommId.updateAndGet { it.plus(commId, handler) }
        val message: JupyterMessage =
            JupyterCommOpenMessageBuilder(sessionId = sessionId, commId = commId, targetName = targetName).build()
        sendMessageOverWebSocket(message)
        return commId
    }

    /**
     * A given callback replaces any list already stored under this message id; a null callback
     * sends the message without tracking replies, as onInputRequest does.
     */
    @Throws(JupyterKernelTerminatedException::class)
    override fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
        callback?.let {
            callbacks[message.header.messageId] = mutableListOf(it.apply {
                setFinalizeCallback { stopListeningMessageReply(message.header.messageId, this) }
            })
        }
        sendMessageOverWebSocket(message)
    }

    /**
     * Waits up to one hour for the connection. A 404 while connecting becomes
     * JupyterKernelTerminatedException. A closed socket is announced on the project message bus,
     * and then the message is resent once with canRepeat false, so a second closure is rethrown.
     */
    private fun sendMessageOverWebSocket(message: JupyterMessage, canRepeat: Boolean = true) {
        try {
            unwrapExecutionException {
                getOrCreateWebSocketClientPromise().get(1, TimeUnit.HOURS)!!.send(message)
            }
        } catch (err: JupyterRestClientErrorResponseException) {
            if (err.code == 404) {
                // Promise completes with this error when kernel was removed.
                throw JupyterKernelTerminatedException()
            }
            throw err
        } catch (err: JupyterWebSocketClientClosedException) {
            val project = projectRef.get()
            val sessionId = message.header.session
            if (project != null && sessionId != null) {
                project.messageBus
                    .syncPublisher(JupyterKernelClientListener.TOPIC)
                    .onWebSocketClosed(sessionId)
            }

            if (!canRepeat) {
                throw err
            }
            // Clearing the future under the lock makes the retry build a new connection instead of
            // reusing the closed one.
            synchronized(lock) {
                webSocketClient = null
            }
            sendMessageOverWebSocket(message, false)
        }
    }

    /**
     * Every caller shares the same future until it is reset. A failure while creating the
     * connection surfaces from get as ExecutionException, which unwrapExecutionException removes.
     */
    private fun getOrCreateWebSocketClientPromise(): CompletableFuture<JupyterKernelCommunicationClient> {
        synchronized(lock) {
            if (webSocketClient == null) {
                webSocketClient = CompletableFuture.supplyAsync(
                    {
                        jupyterServer.client.createWebSocketClientForKernel(
                            kernelId,
                            sessionId,
                            JupyterKernelClientImplGetOrCreateWebSocketClientPromiseClosure1x1x1(this)
                        )
                    },
                    AppExecutorUtil.getAppExecutorService()
                )
            }
            return webSocketClient!!
        }
    }

    /**
     * The first consumer that takes the message ends processing. An INPUT_REQUEST is not consumed,
     * however: it opens the prompt on the EDT and still goes on to the registered callbacks.
     */
    internal fun processWebSocketRawMessage(message: JupyterMessage) {
        val parentMessageId = message.parentHeader?.messageId
        if (message.header.messageType === MessageType.COMM_MSG) {
            val jupyterCommMessage = JupyterCommMessage(message)
            val commId = jupyterCommMessage.commId
            commHandlerByCommId.get()[commId]?.let {
                it(jupyterCommMessage)
                return
            }
        }
        if (webFrontEndGateway.processMessage(message)) {
            return
        }
        if (message.header.messageType == MessageType.INPUT_REQUEST) {
            invokeLater { onInputRequest(JupyterInputRequestMessage(message)) }
        }

        // Only IOPUB output that has a parent can take part in display-id fan-out.
        if(message.parentHeader!=null && message.channel == MessageChannel.IOPUB &&
            (message.header.messageType in setOf(MessageType.DISPLAY_DATA, MessageType.UPDATE_DISPLAY_DATA, MessageType.EXECUTE_RESULT))){
            val displayId = message.displayId
            if (!displayId.isNullOrBlank()) {
                val isHandled = handleDisplayId(displayId, message)
                if(isHandled) return
            }
        }


        if (parentMessageId == null) {
            LOG.info("Jupyter message arrived, but not processed because parent message id is absent: $message")
        } else {
            // Iterates over a copy, because a callback that finalizes during delivery removes
            // itself from this list.
            callbacks[parentMessageId]?.let {
                it.toList()
                    .filter { callback -> callback.channel == MessageChannel.ANY || callback.channel == message.channel }
                    .forEach { callback -> processMessageCallBack(message, callback) }
            }
        }
    }

    /**
     * Example: request A emits display_data with id d, so d maps to {A}, A is recorded in
     * msgIdToDisplayId, and false lets A see it. Later, request B emits update_display_data with
     * id d. A copy re-parented to A is processed, and true stops the original. If B instead emits
     * display_data with id d, A still receives the update copy, d then maps to {A, B}, and B also
     * sees the message.
     */
    private fun handleDisplayId(displayId: String, message: JupyterMessage): Boolean {
        message.parentHeader?.let {
            val msgId = it.messageId
            if (displayIdToParentIds[displayId]?.isNotEmpty() == true) {
                displayIdToParentIds[displayId]!!.forEach { it ->
                    message.json.deepCopy()
                    val newMessage = JupyterMessageBase(
                        message.json.deepCopy(),
                        message.buffers,
                        (message as JupyterMessageBase).schema
                    )
                    (newMessage.header as JupyterMessageHeaderBase).messageType = MessageType.UPDATE_DISPLAY_DATA
                    (newMessage.parentHeader as? JupyterMessageHeaderBase)?.messageId = it
                    (newMessage.messageContent.get("transient") as? ObjectNode)?.remove("display_id")
                    // The copy has no display_id in transient, so reprocessing it skips this
                    // method and delivers it to the re-parented request's callbacks.
                    processWebSocketRawMessage(newMessage)
                }
            }

            if (message.header.messageType == MessageType.UPDATE_DISPLAY_DATA) {
                return true
            }

            val displayIdOldSet = displayIdToParentIds.getOrPut(displayId) { setOf() }
            displayIdToParentIds[displayId] = displayIdOldSet.plus(element = msgId)
            msgIdToDisplayId[msgId] = displayId
            return false
        }
        return false
    }

    /**
     * Maps each message type to a callback method. STREAM, EXECUTE_RESULT, UPDATE_DISPLAY_DATA and
     * ERROR all go to onUpdateOutput, and unknown types are only logged at debug level.
     */
    private fun processMessageCallBack(message: JupyterMessage, callback: JupyterExecutionCallback) {
        when (message.header.messageType) {
            MessageType.STATUS -> {
                val statusMessage = JupyterStatusMessage(message)
                executionState = statusMessage.executionState
                callback.onStatus(statusMessage)
            }

            MessageType.EXECUTE_INPUT -> callback.onExecuteInput(message)
            MessageType.STREAM -> {
                // The stream text is joined only when debug logging is on, so the string is not
                // built otherwise.
                if (LOG.isDebugEnabled) {
                    LOG.debug(JupyterStreamOutput.fromMessage(message).text.joinToString("\n"))
                }
                callback.onUpdateOutput(message)
            }
            MessageType.EXECUTE_RESULT -> callback.onUpdateOutput(message)
            MessageType.EXECUTE_REPLY -> callback.onExecuteReply(message)
            MessageType.UPDATE_DISPLAY_DATA -> callback.onUpdateOutput(message)
            MessageType.DISPLAY_DATA -> callback.onDisplayData(message)
            MessageType.COMM_INFO_REPLY -> callback.onCommInfoReply(message)

            MessageType.INPUT_REQUEST -> {
                val inputRequestMessage = JupyterInputRequestMessage(message)
                callback.onInputRequest(inputRequestMessage)
            }

            MessageType.ERROR -> callback.onUpdateOutput(message)
            MessageType.CLEAR_OUTPUT -> callback.onClearOutput(message)
            MessageType.INSPECT_REPLY -> callback.onInspectReply(message)
            MessageType.COMPLETE_REPLY -> callback.onCompleteReply(message)
            MessageType.DEBUG_REQUEST -> callback.onDebugRequest(message)
            MessageType.DEBUG_REPLY -> callback.onDebugReply(message)
            MessageType.DEBUG_EVENT -> {
                val debugStatusEvent = JupyterDebugStatusMessage(message)
                executionState = debugStatusEvent.executionState
                callback.onDebugEvent(message)
            }

            MessageType.KERNEL_INFO_REPLY -> callback.onKernelInfoReply(message)
            else -> {
                LOG.debug("Jupyter message arrived, but not processed: $message")
            }
        }
    }

    /**
     * Shows a modal dialog, so it must run on the EDT, which processWebSocketRawMessage arranges
     * through invokeLater.
     */
    private fun onInputRequest(message: JupyterInputRequestMessage) {
        ThreadingAssertions.assertEventDispatchThread()
        val prompt = message.prompt ?: JupyterBundle.message("jupyter.enter.value")
        // Cancelling the password dialog sends an empty string, while cancelling the multiline
        // dialog returns null and interrupts the kernel instead of replying.
        val value = if (message.isPassword) {
            Messages.showPasswordDialog(
                projectRef.get(),
                prompt,
                JupyterBundle.message("jupyter.input.request.dialog"),
                Messages.getQuestionIcon()
            )
                ?: ""
        } else {
            Messages.showMultilineInputDialog(
                projectRef.get(),
                prompt,
                JupyterBundle.message("jupyter.input.request.dialog"),
                null,
                Messages.getQuestionIcon(),
                null
            )
        }
        if (value == null) {
            interrupt()
            return
        }
        val sessionId = message.header.session
        // Without a session id no reply can be built, so the kernel keeps waiting for input.
        if (sessionId == null) {
            LOG.error("Session id is not defined")
            return
        }
        val inputReplyMessage: JupyterMessage =
            JupyterInputReplyMessageBuilder(userInput = value, sessionId = sessionId).build()
        sendMessage(inputReplyMessage, null)
    }

    /**
     * Delegates to the server's REST client by kernel id; no local state changes.
     */
    override fun interrupt() {
        jupyterServer.client.interrupt(this.kernelId)
    }

    /**
     * Clears the routing state before the restart, so any late replies to earlier requests find no
     * callbacks and are ignored.
     */
    override fun restart() {
        callbacks.clear()
        displayIdToParentIds.clear()
        msgIdToDisplayId.clear()
        jupyterServer.client.restart(this.kernelId)
    }

    /**
     * Clears the routing state and the notebook's comm storage when the front end is a
     * JupyterPreviewApiSocket, and detaches the connection so later sends start a new one. Errors
     * while deleting the server session are only logged at debug level.
     */
    override fun deleteSession() {
        callbacks.clear()
        displayIdToParentIds.clear()
        msgIdToDisplayId.clear()
        (frontEndApi as? JupyterPreviewApiSocket)?.notebook?.let { notebook ->
            CommStorage.getOrInit(notebook).clear()
        }
        // Read and cleared under the lock, but used outside it, so the session deletion does not
        // run while the lock is held.
        var oldClient: CompletableFuture<JupyterKernelCommunicationClient>? = null
        synchronized(lock) {
            oldClient = webSocketClient
            webSocketClient = null
        }
        oldClient?.thenApply(JupyterKernelClientImplDeleteSessionClosure2)
        try {
            jupyterServer.client.deleteSession(sessionId)
        } catch (e: Exception) {
            if (LOG.isDebugEnabled) {
                LOG.debug("Error occurred on deleting Jupyter session $sessionId", e)
            }
        }
    }

    /**
     * Strips nested ExecutionException layers so callers can catch the real failure. For example,
     * ExecutionException(ExecutionException(X)) rethrows X, and a layer without a cause is
     * rethrown as it is.
     */
    private inline fun <T> unwrapExecutionException(handler: () -> T): T {
        return try {
            handler()
        } catch (err: ExecutionException) {
            var newErr = err as Throwable
            while (newErr is ExecutionException) {
                newErr = newErr.cause ?: throw newErr
            }
            throw newErr
        }
    }

    /**
     * Reads content.transient.display_id, and gives null when transient is missing or is not an
     * object.
     */
    private val JupyterMessage.displayId: String?
        get() = (messageContent.get("transient") as? ObjectNode)?.get("display_id")?.asText()

    companion object {
        private val LOG: Logger = Logger.getInstance(JupyterKernelClientImpl::class.java)
    }
}
