/*
 * Runs a command in a notebook's kernel and collects what it produces into two text buffers.
 * Stream and error messages add plain text to one buffer. Display messages are turned into text by
 * the display output transformers and go into the other. After execution returns, the caller picks
 * a buffer by output type, and display falls back to stream text when it is empty.
 */
package com.intellij.jupyter.core.jupyter.variables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterMessageResultWaiter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IntellijInternalApi

class JupyterVarsResultWaiter(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, command: String) :
  JupyterMessageResultWaiter(project, notebookVirtualFile, command, null) {
  /**
   * Collects stream text and error tracebacks in the order the messages arrive.
   */
  private val streamOutput = StringBuilder()
  private val displayOutput = StringBuilder()


  protected override fun onMessageOutput(message: JupyterMessage) {
    // Only stream and error messages reach the stream buffer, and all other message types are
    // ignored here.
    if (message.header.messageType != JupyterMessageType.STREAM && message.header.messageType != JupyterMessageType.ERROR) {
      return
    }
    val output: JupyterOutput? = JupyterOutputsBase.fromMessage(message)
    // Stream pieces are joined with nothing between them. A traceback of ["A", "B"] becomes
    // "A\nB\n". Any other output adds an empty string.
    val text: String?
    when (output) {
      is JupyterStreamOutput -> text = output.text.joinToString("")
      is JupyterErrorOutput -> text = output.traceback.joinToString("\n", postfix = "\n")
      else -> text = ""
    }
    streamOutput.append(text)
  }

  protected override fun onMessageDisplay(message: JupyterMessage) {
    // A message whose data field is missing or is not a JSON object adds nothing.
    val dataObject = message.messageContent.get("data") as? ObjectNode
    if (dataObject != null) {
      val transformedOutput = JupyterVariableDisplayOutputTransformer.transformOutput(dataObject)
      displayOutput.append(transformedOutput)
    }
  }

  @IntellijInternalApi
  suspend fun executeAndGetOutput(outputType: CommandOutputType, options: JupyterExecutionTask.Options): String? {
    // Both buffers are read only after executeAndWait returns.
    executeAndWait(options)
    return when (outputType) {
      CommandOutputType.STREAM -> streamOutput.toString()
      // An empty display buffer, for example when no display message arrived, falls back to the
      // stream text.
      CommandOutputType.DISPLAY -> displayOutput.toString().takeIf { it.isNotEmpty() } ?: streamOutput.toString()
    }
  }
}
