/*
 * Turns comm requests from the frontend into Jupyter comm messages and sends them to the
 * notebook's kernel session. sendCommMessageToKernel builds the message through buildCommMessage,
 * updates comm id storage on open and close, and registers the id with the message tracker. It
 * then sends the message on a pooled thread, and status replies flow back to the frontend through
 * a callback.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.MessageTracker
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommOpenMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.createHeader
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewApiSocket
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID

/**
 * Processes comm messages from the frontend api and sends them to the kernel
 * messageId is needed to link message that will be sent to kernel with one that created in the frontend
 */
internal class JupyterCommMessageProcessor(
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
  private val frontEndApi: JupyterKernelToFrontEndApi
) : JupyterMessageProcessor<JupyterCommMessage>("commMessage", JupyterCommMessage::class.java) {
  /**
   * A missing comm id is passed on as an empty string, and the message id returned by the call is
   * discarded here.
   */
  override fun process(dataFromMessage: JupyterCommMessage, buffers: List<String>, metadata: JsonNode) {
    sendCommMessageToKernel(dataFromMessage.commId ?: "", dataFromMessage.messageType, dataFromMessage.data,
                            dataFromMessage.messageId, dataFromMessage.targetName, buffers, metadata)
  }

  private fun sendCommMessageToKernel(
    commId: String,
    messageType: String,
    data: JsonNode,
    messageId: UUID,
    targetName: String?,
    buffers: List<String>,
    metadata: JsonNode
  ): Any? {
    // Without a session for this notebook, nothing is built or sent and null is returned.
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookFile) ?: return null
    val message = buildCommMessage(session, commId, messageType, data, messageId, targetName, buffers, metadata)

    // Comm ids are stored only when the frontend api is a JupyterPreviewApiSocket with a non-null
    // virtual file; the storage is keyed by the socket's file, not by notebookFile.
    val socket = frontEndApi as? JupyterPreviewApiSocket
    val commStorage = socket?.virtualFile?.let { CommStorage.getOrInit(it) }

    // An open registers the comm id and a close removes it before the message is sent; a plain
    // comm message leaves storage unchanged.
    if (JupyterMessageType.COMM_OPEN.value == messageType) {
      commStorage?.addCommId(commId)
    }
    else if (JupyterMessageType.COMM_CLOSE.value == messageType) {
      commStorage?.removeCommId(commId)
    }
    val messageTracker = MessageTracker.getInstance(project)
    messageTracker.nonCodeMessageExecuted(session.sessionId, message.header.messageId)
    // Forwards every status message to the frontend and calls finalizeCallback once the kernel
    // reports IDLE.
    val callback = object : JupyterExecutionCallbackAdapter() {
      override fun onStatus(message: JupyterStatusMessage) {
        frontEndApi.sendMessageToSink(message)
        if (message.executionState == JupyterExecutionState.IDLE) {
          finalizeCallback()
        }
      }
    }
    // An IOException from sending is only logged, so the message id is still returned as if the
    // send had succeeded.
    try {
      session.sendMessageOnPooledThread(message, callback)
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterNotebookSession::class.java).warn(e)
    }
    return message.header.messageId
  }

  private fun buildCommMessage(
    session: JupyterNotebookSession,
    commId: String,
    messageType: String,
    data: JsonNode,
    messageId: UUID,
    targetName: String?,
    buffers: List<String>,
    metadata: JsonNode
  ): JupyterMessage {
    // Buffers arrive Base64-encoded; invalid Base64 makes the decoder throw
    // IllegalArgumentException before any builder is made.
    val decodedBuffers = buffers.map { Base64.getDecoder().decode(it) }
    // Only open, close and plain comm types are accepted; an open without a target name, or any
    // other type, fails with IllegalStateException through error.
    val builder = if (JupyterMessageType.COMM_OPEN.value == messageType) {
      val target = targetName ?: error("Target name cannot be null")
      JupyterCommOpenMessageBuilder(targetName = target, data = data, commId = commId, metadata = metadata,
                                    buffers = decodedBuffers)
    }
    else if (JupyterMessageType.COMM_CLOSE.value == messageType || JupyterMessageType.COMM_MSG.value == messageType) {
      JupyterCommMessageBuilder(data = data, commId = commId, buffers = decodedBuffers)
    }
    else error("Cannot recognize message type: $messageType")

    // The header type comes from upper-casing messageType with Locale.US and calling valueOf, so
    // the string must match an enum constant name ignoring case; for example, comm_open yields
    // COMM_OPEN. Locale.US avoids locale-specific case rules.
    builder.header =
      createHeader(
        session.sessionId.id,
        JupyterMessageType.valueOf(messageType.uppercase(Locale.US)), messageId = messageId
      )

    return builder.build()
  }
}
