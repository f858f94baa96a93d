/*
 * Forwards comm messages from a notebook front end to the running kernel. process unpacks the
 * incoming message and hands it to sendCommMessageToKernel. That method looks up the notebook's
 * execution session, builds a kernel message, records opened or closed comm ids in the web view's
 * CommStorage and sends the message on a pooled thread. buildCommMessage picks the open or generic
 * comm builder and stamps the header. Kernel status replies are relayed back to the front end
 * until the kernel goes idle.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommOpenMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBuilderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.createHeader
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID

internal class JupyterCommMessageProcessor(
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
  private val frontEndApi: JupyterKernelToFrontEndApi,
) : JupyterMessageProcessor<JupyterCommMessage>("commMessage", JupyterCommMessage::class.java) {

  override fun process(dataFromMessage: JupyterCommMessage, buffers: List<String>, metadata: JsonNode) {
    sendCommMessageToKernel(dataFromMessage.commId ?: "", dataFromMessage.messageType, dataFromMessage.data, dataFromMessage.messageId,
                            dataFromMessage.targetName, buffers, metadata)
  }

  private fun sendCommMessageToKernel(commId: String, messageType: String?, data: JsonNode, msgId: UUID, targetName: String?,
                                      buffers: List<String>, metadata: JsonNode): String? {
    // Without an active session nothing is built or sent, and null is returned.
    val session = JupyterExecutionManager.getInstance(project, notebookFile).session ?: return null
    // messageType is asserted non-null here, so a comm message without a type throws before any
    // storage update.
    val message = buildCommMessage(session, commId, messageType!!, data, msgId, targetName, buffers, metadata)

    // track comm ids opened or closed from this notebook's web view
    val selfFile = (frontEndApi as? JupyterWebViewClient)?.virtualFile
    // Only a front end that is a JupyterWebViewClient has a file to tie comm ids to; for any other
    // front end commStorage is null and tracking is skipped.
    val commStorage = selfFile?.let { CommStorage.getOrInit(it) }
    when {
      messageType == JupyterMessageType.COMM_OPEN.value -> {
        commStorage?.addCommId(commId)
      }
      messageType == JupyterMessageType.COMM_CLOSE.value -> {
        commStorage?.removeCommId(commId)
      }
    }

    val callback = object : JupyterExecutionCallback {
      override fun onStatus(message: JupyterStatusMessage) {
        frontEndApi.sendMessageToSink(message)

        // After relaying the status, the callback disposes itself once the kernel reports idle,
        // which ends this request's status handling.
        if (message.executionState === JupyterKernelState.IDLE) {
          Disposer.dispose(this)
        }
      }
    }

    try {
      session.sendMessageOnPooledThread(message, callback)
    }
    catch (e: IOException) {
      // An IOException from sending is only logged, and the message id is still returned.
      Logger.getInstance(JupyterNotebookSession::class.java).warn(e)
    }

    return message.header.messageId
  }

  private fun buildCommMessage(session: JupyterNotebookSession, commId: String, messageType: String, data: JsonNode, msgId: UUID, targetName: String?,
                               buffers: List<String>, metadata: JsonNode): JupyterMessage {
    // Buffers arrive as Base64 text and are decoded to raw bytes before being attached to the
    // message.
    val decodedBuffers = buffers.map { Base64.getDecoder().decode(it) }
    val builder: JupyterMessageBuilderBase = when {
      messageType == JupyterMessageType.COMM_OPEN.value -> {
        // Opening a comm requires a target name; its absence throws IllegalStateException.
        val target = targetName ?: error("Target name cannot be null")
        JupyterCommOpenMessageBuilder(
          targetName = target,
          data = data,
          commId = commId,
          metadata = metadata,
          buffers = decodedBuffers
        )
      }
      messageType == JupyterMessageType.COMM_CLOSE.value || messageType == JupyterMessageType.COMM_MSG.value -> {
        JupyterCommMessageBuilder(
          data = data,
          commId = commId,
          buffers = decodedBuffers
        )
      }
      else -> error("Cannot recognize message type: $messageType")
    }

    val sessionId = session.sessionId
    // The header type is found by enum name: for example, the wire value comm_msg uppercased with
    // Locale.US gives COMM_MSG. The fixed locale keeps the result independent of the default
    // locale.
    builder.setHeader(createHeader(sessionId, JupyterMessageType.valueOf(messageType.uppercase(Locale.US)), msgId = msgId))
    return builder.build()
  }
}
