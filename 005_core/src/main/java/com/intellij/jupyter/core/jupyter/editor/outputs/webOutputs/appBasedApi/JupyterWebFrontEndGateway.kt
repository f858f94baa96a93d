/*
 * Routes messages from a Jupyter kernel to the web front end and decides which ones other
 * listeners should not handle. processMessage first sends a stop message for display data that
 * carries HTML or JavaScript. It then forwards comm and status messages, plus any message whose
 * parent id is counted in messagesToSendReplyToFrontEnd, to the sink. Comm messages adjust that
 * per-parent counter, while comm open and close add or remove the comm id in the notebook file's
 * CommStorage. The counter is the only state kept between calls.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageId
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.messages.JupyterKernelToFrontEndApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.MimeType

import java.util.EnumSet

class JupyterWebFrontEndGateway(private val frontEndApi: JupyterKernelToFrontEndApi) {
  /**
   * Holds, per parent message id, the net count of comm messages with non-empty versus empty
   * msgId; while a parent stays here, its child messages are treated as front-end only.
   */
  private val messagesToSendReplyToFrontEnd = mutableMapOf<JupyterMessageId, Int>().withDefault { 0 }
  private val commMessageTypes: EnumSet<JupyterMessageType> = EnumSet.of(JupyterMessageType.COMM_OPEN,
                                                                         JupyterMessageType.COMM_CLOSE,
                                                                         JupyterMessageType.COMM_MSG,
                                                                         JupyterMessageType.STATUS)

  /**
   * Processes the [message] received from Jupyter Kernel.
   *
   * @return true if the message is intercepted and marked as "Should not be processed by other listeners".
   */
  fun processMessage(message: JupyterMessage): Boolean {
    val parentHeader = message.parentHeader
    // Computed before the comm message updates the counter, so a comm message that first registers
    // its parent is not itself intercepted.
    val frontEndOnlyMessage = parentHeader?.messageId in messagesToSendReplyToFrontEnd
    when (message.header.messageType) {
      JupyterMessageType.DISPLAY_DATA -> {
        sendStopMessage(message)
      }
      else -> Unit
    }

    val messageType = message.header.messageType
    // Messages that are neither comm or status nor children of a counted parent are left entirely
    // to other listeners.
    if (messageType !in commMessageTypes && !frontEndOnlyMessage) {
      return false
    }

    when (messageType) {
      JupyterMessageType.COMM_MSG -> {
        val commMessage = JupyterCommMessage(message)
        storeParentMessageId(commMessage)
      }

      JupyterMessageType.COMM_OPEN -> {
        // Comm ids are only tracked when the API is a notebook session with a file; otherwise the
        // message is still forwarded.
        val apiSocket = frontEndApi as? JupyterNotebookSession
        val virtualFile = apiSocket?.virtualFile
        val storage: CommStorage? = virtualFile?.let { CommStorage.getOrInit(it) }
        storage?.addCommId(message.messageContent["comm_id"]?.asText())
      }

      JupyterMessageType.COMM_CLOSE -> {
        val apiSocket = frontEndApi as? JupyterNotebookSession
        val virtualFile = apiSocket?.virtualFile
        val storage: CommStorage? = virtualFile?.let { CommStorage.getOrInit(it) }
        storage?.removeCommId(message.messageContent["comm_id"]?.asText())
      }

      else -> Unit
    }
    frontEndApi.sendMessageToSink(message)

    // Comm and status messages are forwarded but still reach other listeners unless their parent
    // is counted.
    return frontEndOnlyMessage
  }

  private fun sendStopMessage(message: JupyterMessage) {
    val output = JupyterOutputsBase.fromMessage(message) as? JupyterDisplayDataOutput
    output ?: return
    val mimeDataMap = output.data
    if (mimeDataMap.has(MimeType.TEXT_HTML.mimeType)
        || mimeDataMap.has(MimeType.APPLICATION_JAVASCRIPT.mimeType)) {
      frontEndApi.sendMessageToSink(JupyterStopMessage())
    }

  }

  private fun storeParentMessageId(message: JupyterCommMessage) {
    // A null msgId skips counting entirely; an empty one decrements instead of increments.
    val insertMessageId = message.msgId?.isNotEmpty() ?: return

    val id = message.parentHeader?.messageId ?: return
    val currentValue = messagesToSendReplyToFrontEnd[id] ?: 0
    if (insertMessageId) {
      messagesToSendReplyToFrontEnd[id] = currentValue + 1
    }
    else {
      val newValue = currentValue - 1
      // Example: two comm messages with ids under parent P give 2; one with an empty id leaves 1,
      // and another removes P.
      if (newValue <= 0) {
        messagesToSendReplyToFrontEnd.remove(id)
      }
      else {
        messagesToSendReplyToFrontEnd[id] = newValue
      }
    }
  }

}
