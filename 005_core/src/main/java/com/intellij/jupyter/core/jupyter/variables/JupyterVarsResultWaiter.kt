/*
 * Runs a variables command on the notebook's kernel and collects what it produces. Stream and
 * error messages become text in one buffer. Display messages go into another buffer after their
 * data bundle passes through JupyterVariableDisplayOutputTransformer. executeAndGetOutput waits
 * for execution to finish and then returns the buffer that matches the requested output type.
 */
package com.intellij.jupyter.core.jupyter.variables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterMessageResultWaiter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IntellijInternalApi

/**
 * Special execution waiter for variables calculations. It allows to get stream/display output from the command.
 */
class JupyterVarsResultWaiter(
  project: Project,
  notebookVirtualFile: BackedNotebookVirtualFile,
  command: String)
  : JupyterMessageResultWaiter(project, notebookVirtualFile, command, null) {

  /**
   * Holds stream text plus error tracebacks, with every traceback line ending in a newline.
   */
  private val streamOutput = StringBuilder()
  /**
   * Holds the transformed display bundles, appended in arrival order.
   */
  private val displayOutput = StringBuilder()

  override fun onMessageOutput(message: JupyterMessage) {
    if (message.header.messageType !== JupyterMessageType.STREAM && message.header.messageType !== JupyterMessageType.ERROR) {
      return
    }

    val output = JupyterOutputsBase.fromMessage(message)
    val text = when (output) {
      is JupyterStreamOutput -> output.text.joinToString("")
      is JupyterErrorOutput -> output.traceback.joinToString("\n", postfix = "\n")
      else -> ""
    }

    streamOutput.append(text)
  }

  override fun onMessageDisplay(message: JupyterMessage) {
    // A display message with no object under "data" adds nothing.
    val dataObject = message.messageContent["data"] as? ObjectNode ?: return

    val moduleMimeBundle = JupyterVariableDisplayOutputTransformer.transformOutput(dataObject)
    displayOutput.append(moduleMimeBundle)
  }

  @IntellijInternalApi
  suspend fun executeAndGetOutput(outputType: CommandOutputType, options: JupyterExecutionTask.Options): String {
    // The buffers are read only after executeAndWait returns.
    executeAndWait(options)
    return when (outputType) {
      CommandOutputType.STREAM -> streamOutput.toString()
      // If no display data arrived, for example when the command only printed, DISPLAY falls back
      // to the stream text.
      CommandOutputType.DISPLAY -> displayOutput.toString().ifEmpty { streamOutput.toString() }
    }
  }
}
