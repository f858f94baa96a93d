/*
 * Forwards comm messages from the front end to the kernel session of one notebook file. process
 * takes the comm id, type, data, id and target name from the incoming message and passes them,
 * with buffers and metadata, to sendCommMessageToKernel. That method builds the kernel message,
 * records opened and closed comm ids in the web view's CommStorage, and sends it on a pooled
 * thread. Status replies are relayed back to the front end until the kernel reports idle.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommOpenMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBuilderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.createHeader
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID

class JupyterCommMessageProcessor(private val project: Project,
                                  private val notebookFile: BackedNotebookVirtualFile,
                                  private val frontEndApi: JupyterKernelToFrontEndApi)
  : JupyterMessageProcessor<JupyterCommMessage>("commMessage", JupyterCommMessage::class.java) {

  override fun process(dataFromMessage: JupyterCommMessage, buffers: List<String>, metadata: JsonNode) {
    // A missing comm id becomes the empty string here rather than failing.
    val commId = dataFromMessage.commId ?: ""
    sendCommMessageToKernel(commId,
                            dataFromMessage.messageType,
                            dataFromMessage.data,
                            dataFromMessage.messageId,
                            dataFromMessage.targetName,
                            buffers, metadata)
  }

  private fun sendCommMessageToKernel(commId: String,
                                      messageType: String?,
                                      data: JsonNode,
                                      messageId: UUID,
                                      targetName: String?,
                                      buffers: List<String>,
                                      metadata: JsonNode): String? {
    // Without a session for the notebook file, nothing is built, stored or sent, and the result is
    // null.
    val session = JupyterRuntimeService.getInstance(project).getNotebookSession(notebookFile) ?: return null
    // messageType!! throws if the incoming message had no type; a type that is present but unknown
    // is rejected inside buildCommMessage.
    val message = buildCommMessage(session, commId, messageType!!, data, messageId, targetName, buffers, metadata)
    // Comm ids are tracked only when the front end is a JupyterWebViewClient with a virtual file;
    // otherwise commStorage is null and the updates below are skipped.
    val commStorage = (frontEndApi as? JupyterWebViewClient)?.virtualFile?.let {
      CommStorage.getOrInit(it)
    }

    // Storage is updated before sending, so an id is added or removed even if the send later
    // throws IOException; comm_msg leaves it unchanged.
    if (messageType == JupyterMessageType.COMM_OPEN.value) {
      commStorage?.addCommId(commId)
    } else if (messageType == JupyterMessageType.COMM_CLOSE.value) {
      commStorage?.removeCommId(commId)
    }

    // Every status message is echoed to the front end; on IDLE the callback calls
    // finalizeCallback, so one request is followed until the kernel goes idle.
    val callback = object : JupyterExecutionCallbackAdapter() {
      override fun onStatus(message: JupyterStatusMessage) {
        frontEndApi.sendMessageToSink(message)
        if (message.executionState == JupyterExecutionState.IDLE) {
          finalizeCallback()
        }
      }
    }

    // The message id is registered with the tracker as a non-code message before the send starts.
    session.messageTracker.nonCodeMessageExecuted(message.header.messageId)
    // The id is returned whether the send succeeds or throws IOException, which is only logged;
    // process ignores the returned value.
    return try {
      session.sendMessageOnPooledThread(message, callback)
      message.header.messageId
    }
    catch (e: IOException) {
      Logger.getInstance(JupyterNotebookSession::class.java).warn(e)
      message.header.messageId
    }

  }

  private fun buildCommMessage(session: JupyterNotebookSession,
                               commId: String,
                               messageType: String,
                               data: JsonNode,
                               messageId: UUID,
                               targetName: String?,
                               buffers: List<String>,
                               metadata: JsonNode): JupyterMessage {
    // Buffers arrive as Base64 text and are decoded to raw bytes; text that is not valid Base64
    // makes the decoder throw IllegalArgumentException.
    val decodedBuffers = buffers.map { Base64.getDecoder().decode(it) }

    // comm_open requires a target name and carries metadata; comm_close and comm_msg share the
    // plain comm builder, which gets no target name or metadata; any other type throws
    // IllegalStateException via error.
    val builder: JupyterMessageBuilderBase = if (messageType == JupyterMessageType.COMM_OPEN.value) {
      checkNotNull(targetName) { "Target name cannot be null" }
      JupyterCommOpenMessageBuilder(commId = commId, targetName = targetName, data = data, metadata = metadata,
                                    buffers = decodedBuffers)
    } else if (messageType == JupyterMessageType.COMM_CLOSE.value || messageType == JupyterMessageType.COMM_MSG.value) {
      JupyterCommMessageBuilder(commId = commId, messageData = data, buffers = decodedBuffers)
    } else {
      error("Cannot recognize message type: $messageType")
    }

    // The header type comes from upper-casing the wire name with Locale.US, so a value spelled
    // comm_open maps to COMM_OPEN whatever the default locale; the front end's message id is
    // reused.
    builder.setHeader(
      createHeader(session.sessionId, JupyterMessageType.valueOf(messageType.uppercase(Locale.US)), messageId = messageId)
    )

    return builder.build()
  }
}
