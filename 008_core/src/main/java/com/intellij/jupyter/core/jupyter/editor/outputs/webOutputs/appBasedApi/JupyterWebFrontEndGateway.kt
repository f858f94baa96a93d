/*
 * Decides which kernel messages reach the web front-end sink. In processMessage, display_data with
 * HTML or JavaScript first sends a JupyterStopMessage. Comm and status messages, and any reply
 * whose parent id is tracked, are then forwarded. comm_open and comm_close update the notebook
 * file's CommStorage, and comm_msg changes a count per parent id. Only storeParentMessageId
 * changes that map, and processMessage reads it.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionImpl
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
   * This map contains, per parent message id, the number of messages whose reply needs to be sent to the front-end.
   */
  private val messagesToSendReplyToFrontEnd : MutableMap<JupyterMessageId, Int> = mutableMapOf<JupyterMessageId, Int>().withDefault { 0 }

  /**
   * Includes STATUS, so every status message is forwarded to the sink, even when its parent is not
   * tracked.
   */
  private val commMessageTypes: EnumSet<JupyterMessageType> = EnumSet.of(
    JupyterMessageType.COMM_OPEN, JupyterMessageType.COMM_CLOSE, JupyterMessageType.COMM_MSG, JupyterMessageType.STATUS)


  /**
   * Returns whether the message can be skipped or not.
   */
  fun processMessage(message: JupyterMessage): Boolean {
    // Read before the comm_msg branch updates the map, so a comm_msg that starts tracking its own
    // parent still gets its return value from the earlier state.
    val isAnswerOfFrontendOnlyMessage = message.parentHeader?.messageId in messagesToSendReplyToFrontEnd.keys
    val messageType = message.header.messageType

    if (messageType == JupyterMessageType.DISPLAY_DATA) {
      // Sent before the filter below, so the stop message goes out even when this display_data is
      // not forwarded.
      sendStopMessage(message)
    }

    @Suppress("LiftReturnOrAssignment")
    if (messageType !in commMessageTypes && !isAnswerOfFrontendOnlyMessage) {
      return false
    }

    when (messageType) {
      JupyterMessageType.COMM_MSG -> {
        val commMessage = JupyterCommMessage(message)
        storeParentMessageId(commMessage)
      }
      JupyterMessageType.COMM_OPEN -> {
        // Comm ids are recorded only when frontEndApi is a JupyterNotebookSessionImpl that has a
        // virtual file. Otherwise the message is still forwarded, but no id is stored.
        val commStorage = (frontEndApi as? JupyterNotebookSessionImpl)?.getVirtualFile()?.let { CommStorage.getOrInit(it) }
        if (commStorage != null) {
          // A missing comm_id passes null.
          commStorage.addCommId(message.messageContent["comm_id"]?.asText())
        }
      }
      JupyterMessageType.COMM_CLOSE -> {
        val commStorage = (frontEndApi as? JupyterNotebookSessionImpl)?.getVirtualFile()?.let { CommStorage.getOrInit(it) }
        if (commStorage != null) {
          commStorage.removeCommId(message.messageContent["comm_id"]?.asText())
        }
      }
      else -> {}
    }
    frontEndApi.sendMessageToSink(message)

    // True only for replies to tracked parents, which the caller may then skip.
    return isAnswerOfFrontendOnlyMessage
  }

  /**
   * Sends a stop message to the front-end when the displayed data contains HTML or JavaScript.
   */
  private fun sendStopMessage(message: JupyterMessage) {
    // Returns quietly for output that is not display data.
    val jupyterOutput = JupyterOutputsBase.fromMessage(message) as? JupyterDisplayDataOutput ?: return
    if (jupyterOutput.data.has(MimeType.TEXT_HTML.mimeType) ||
        jupyterOutput.data.has(MimeType.APPLICATION_JAVASCRIPT.mimeType)) {
      frontEndApi.sendMessageToSink(JupyterStopMessage())
    }
  }

  private fun storeParentMessageId(message: JupyterCommMessage) {
    // A null msgId returns early. A non-empty msgId adds one to the parent's count, and an empty
    // msgId subtracts one. For example, two comm_msgs with ids under parent P give 2, and two with
    // empty ids then bring the count to 0, which removes P.
    val shouldBeStored = message.msgId?.isNotEmpty() ?: return
    val messageId = message.parentHeader?.messageId ?: return
    // The plain get ignores withDefault, which only affects getValue, so the fallback to 0 is
    // needed.
    val messageCount = messagesToSendReplyToFrontEnd[messageId] ?: 0
    if (shouldBeStored) {
      messagesToSendReplyToFrontEnd[messageId] = messageCount + 1
    }
    else {
      val newCount = messageCount - 1
      // A decrement for an id that is not tracked gives -1 and is removed here, so no count is
      // ever stored at zero or below.
      if (newCount <= 0) {
        messagesToSendReplyToFrontEnd.remove(messageId)
      }
      else {
        messagesToSendReplyToFrontEnd[messageId] = newCount
      }
    }
  }

}
