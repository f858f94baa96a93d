/*
 * Holds a cell's outputs as a Jackson ArrayNode and turns kernel messages into edits of that
 * array, returning NotebookEvents that describe each change. Each read of outputs wraps the
 * array's object elements again through the schema, so the wrappers are fresh views over the
 * shared nodes. In update, a stream message extends the last output when it is a stream with the
 * same name. An update_display_data message replaces an earlier display, and any other message
 * that fromMessage recognises is appended. The create methods have the schema add new nodes to
 * this same array.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.getDisplayId
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.toV4Json

class JupyterOutputsBase(private val root: ArrayNode = jackson.createArrayNode(),
                         private val schema: JupyterOutputSchema) : JupyterOutputs {

  override val json: ArrayNode
    get() = toV4Json()

  /**
   * Elements that are not objects are skipped, and every access builds new wrapper objects over
   * the same nodes.
   */
  override val outputs: List<JupyterOutput>
    get() = root.asSequence().filterIsInstance<ObjectNode>().map {
      fromOutput(it, schema)
    }.toList()

  override fun update(message: JupyterMessage): List<NotebookEvent> {
    val events = mutableListOf<NotebookEvent>()
    when (message.header.messageType) {
      JupyterMessageType.STREAM -> {
        events += updateStreamOutput(message)
      }
      JupyterMessageType.UPDATE_DISPLAY_DATA -> {
        // If no output can be built from the message, the array stays unchanged and no events are
        // returned.
        val node = fromMessage(message) ?: return events
        with(root) {
          val displayId = message.getDisplayId()
          // Requires a last DISPLAY_DATA payload that contained this display_id
          // Otherwise a new output is created
          val indexOfDisplayId = displayId?.let { nonNullId ->
            outputs.indexOfLast { it is JupyterDisplayDataOutput && it.displayId == nonNullId }
          }
          // Requires a last DISPLAY_DATA payload, regardless of whether the display_id field was present
          val indexOfDisplay = indexOfDisplayId ?: outputs.indexOfLast { it.outputType == JupyterOutputType.DISPLAY_DATA }
          // Example: for outputs [stream, display id a, display id b], an update for id a gives
          // index 1, so that node is removed and the new one is inserted at 1. An id that matches
          // nothing gives -1, not null, so the fallback is skipped and the update is appended.
          if (indexOfDisplay >= 0) {
            // Removing before inserting keeps the list length the same, so the copy lands at the
            // old position.
            remove(indexOfDisplay)
            events += node.copyTo(this@JupyterOutputsBase, indexOfDisplay)
          }
          else events += node.copyTo(this@JupyterOutputsBase)
        }
      }
      else -> {
        // Covers execute_result, display_data and error. For a type that fromMessage maps to null,
        // the method returns the events collected so far, which is an empty list.
        events += fromMessage(message)?.copyTo(this) ?: return@update events
      }
    }
    return events
  }

  /**
   * Copies each output in order to the target and returns one OutputCreated event per output.
   */
  override fun copyTo(outputs: JupyterOutputs): List<NotebookEvent.OutputCreated> = this.outputs.map { it.copyTo(outputs) }

  override fun clear(): List<NotebookEvent> {
    // The wrappers are captured before removeAll so that the removal events can still carry each
    // old output with its former index.
    val outputs = outputs
    root.removeAll()
    return outputs.mapIndexed { index, value -> NotebookEvent.OutputRemoved(index, value) }
  }

  override fun createErrorOutput(ename: String, evalue: String, traceback: List<String>): NotebookEvent.OutputCreated {
    return NotebookEvent.OutputCreated(schema.createErrorOutput(root, ename, evalue, traceback))
  }

  override fun createStreamOutput(name: String, text: List<String>): NotebookEvent.OutputCreated {
    return NotebookEvent.OutputCreated(schema.createStreamOutput(root, name, text))
  }

  override fun createDisplayDataOutput(indexOfDisplay: Int?, init: JupyterDisplayDataOutput.() -> Unit): NotebookEvent.OutputCreated {
    return NotebookEvent.OutputCreated(schema.createDisplayDataOutput(root, indexOfDisplay).apply(init))
  }

  override fun createExecuteResultOutput(executionCount: Int, init: JupyterExecuteResultOutput.() -> Unit): NotebookEvent.OutputCreated {
    return NotebookEvent.OutputCreated(schema.createExecuteResultOutput(root, executionCount).apply(init))
  }

  override fun replaceOutputs(outputs: List<JupyterOutput>): List<NotebookEvent> {
    val events = mutableListOf<NotebookEvent>()
    // Because the list is cleared first, the events list every removal before one creation per new
    // output.
    events += clear()
    events += outputs.map { it.copyTo(this) }
    return events
  }

  /**
   * The deep copy gives the new instance its own node tree, while the schema is shared.
   */
  override fun copy(): JupyterOutputs = JupyterOutputsBase(root.deepCopy(), schema)

  companion object {
    fun fromMessage(message: JupyterMessage): JupyterOutput? {
      return when (message.header.messageType) {
        JupyterMessageType.STREAM -> JupyterStreamOutput.fromMessage(message)
        JupyterMessageType.EXECUTE_RESULT -> JupyterExecuteResultOutput.fromMessage(message)
        JupyterMessageType.DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.UPDATE_DISPLAY_DATA -> JupyterDisplayDataOutput.fromMessage(message)
        JupyterMessageType.ERROR -> JupyterErrorOutput.fromMessage(message)
        else -> null
      }
    }

    // The when has a branch for each output type, so every object element maps to exactly one
    // wrapper kind.
    internal fun fromOutput(json: ObjectNode, schema: JupyterOutputSchema): JupyterOutput {
      return when (schema.getOutputType(json)) {
        JupyterOutputType.STREAM -> JupyterStreamOutput(json, schema)
        JupyterOutputType.EXECUTE_RESULT -> JupyterExecuteResultOutput(json, schema)
        JupyterOutputType.DISPLAY_DATA -> JupyterDisplayDataOutput(json, schema)
        JupyterOutputType.ERROR -> JupyterErrorOutput(json, schema)
      }
    }
  }

  /**
   * Example: if the last output is a stdout stream, a further stdout chunk is appended to it. A
   * stderr chunk instead starts a new stream output.
   */
  private fun updateStreamOutput(message: JupyterMessage): NotebookEvent {
    val stream = message.messageContent["name"].asText()
    // On an empty list this yields -1 and null, which leads to creating a new output.
    val (lastOutputIndex, lastOutput) = outputs.let { it.lastIndex to it.lastOrNull() }
    if (lastOutput?.outputType == JupyterOutputType.STREAM) {
      if (lastOutput is JupyterStreamOutput && lastOutput.name == stream) {
        with(lastOutput) {
          val text = message.messageContent.get("text").asText()
          if (text != null) appendString(text)
        }
        // The reported index is the last position in the list that outputs returned.
        return NotebookEvent.OutputUpdated(lastOutputIndex, lastOutput)
      }
    }
    return JupyterStreamOutput.fromMessage(message).copyTo(this)
  }
}
