/*
 * Answers kernel input requests by building a dialog on the event dispatch thread. Pressing OK
 * sends the typed text back as an input reply from a background task and closes the dialog. Cancel
 * interrupts the session instead of replying. The reply carries the session's id, and no callback
 * is passed to sendMessage.
 */
package com.intellij.jupyter.core.executor.kernel.session.input

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputReplyMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterInputRequestMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.ThreadingAssertions
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.text.JTextComponent

internal class JupyterKernelInputListener(val session: JupyterNotebookSession) : JupyterExecutionCallbackAdapter() {
  val project: Project = session.project

  override fun onInputRequest(message: JupyterInputRequestMessage) {
    runInEdt {
      ThreadingAssertions.assertEventDispatchThread()
      // A request without a prompt falls back to the bundle's generic text.
      val prompt = message.prompt ?: JupyterBundle.message("jupyter.enter.value")
      // Password requests use a masked single-line field 30 columns wide. Other requests get a
      // 7-row, 50-column text area, which is wrapped in a scroll pane below.
      val textComponent: JTextComponent = if (message.isPassword) JPasswordField(30) else JTextArea(7, 50)
      val panel = panel {
        row(prompt) {}
        if (message.isPassword) {
          row { cell(textComponent) }
        }
        else {
          row { cell(JBScrollPane(textComponent)) }
        }
      }
      val builder = DialogBuilder(project)
        .centerPanel(panel)
        .dimensionKey("jupyter.input.request.dialog")
        .title(JupyterBundle.message("jupyter.input.request.dialog"))
      builder.setOkOperation {
        // The reply is sent in a background task, and the dialog closes right after launching it.
        launchBackground {
          val text = textComponent.text
          sendsInputReply(text)
        }
        builder.dialogWrapper.close(DialogWrapper.OK_EXIT_CODE)
      }
      // Cancelling sends no reply; the session is interrupted in a background task before the
      // dialog closes with the cancel exit code.
      builder.setCancelOperation {
        launchBackground {
          session.interrupt()
        }
        builder.dialogWrapper.close(DialogWrapper.CANCEL_EXIT_CODE)
      }
      builder.showModal(false)
    }
  }

  private fun sendsInputReply(variable: String) {
    val inputReplyMessage = JupyterInputReplyMessageBuilder(variable, session.sessionId.id).build()
    session.sendMessage(inputReplyMessage, null)
  }
}
