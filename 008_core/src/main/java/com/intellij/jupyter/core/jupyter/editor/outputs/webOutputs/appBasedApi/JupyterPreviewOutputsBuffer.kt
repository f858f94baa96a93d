/*
 * Collects output additions, removals and extra script modules between inlay updates. On each
 * inlaysChanged it sends them to the socket as one UpdateOutputs command and then clears them.
 * Entries are keyed by output id, so a later add for the same id replaces the earlier one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.Output
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.UpdateOutputs
import com.intellij.notebooks.visualization.InlaysChangedListener

class JupyterPreviewOutputsBuffer(private val socket: JupyterPreviewApiSocket) : InlaysChangedListener {
  private data class NodeToIndex(val node: String, val index: Int, val isTrusted: Boolean)

  private val outputs = mutableMapOf<String, NodeToIndex>()
  private val js = mutableMapOf<String, Array<String>>()
  private val outputsToRemove = mutableSetOf<String>()

  override fun inlaysChanged() {
    /**
     * With nothing pending, no message is sent.
     */
    if (outputs.isEmpty() && outputsToRemove.isEmpty() && js.isEmpty()) return

    /**
     * The script lists of all outputs are merged into one array in insertion order.
     */
    val flattenJs = js.values.flatMap(Array<String>::toList).toTypedArray()
    val newOutputs = outputs.map { (k, v) -> Output(k, stringOutputToJson(v.node), v.index, v.isTrusted) }.toTypedArray()
    val command = UpdateOutputs(
      removedOutputs = outputsToRemove.toTypedArray(),
      outputs = newOutputs,
      extraModules = flattenJs
    )
    socket.updateOutputs(command)

    outputs.clear()
    outputsToRemove.clear()
    js.clear()
  }

  private fun stringOutputToJson(data: String): JsonNode {
    // Output text must be valid JSON, and Jackson throws on malformed input, which aborts the
    // flush before the pending state is cleared.
    val node = jackson.readTree(data)
    return node
  }

  fun addJs(outputId: String, value: Array<String>) {
    js[outputId] = value
  }

  fun addOutput(outputId: String, output: String, ordinal: Int, isTrusted: Boolean) {
    outputs[outputId] = NodeToIndex(output, ordinal, isTrusted)
  }

  fun removeJs(outputId: String) {
    js.remove(outputId)
  }

  fun removeOutput(outputId: String) {
    // Removing an output added since the last flush only cancels that addition, e.g. addOutput(a)
    // then removeOutput(a) sends nothing for a; otherwise the id is reported as removed.
    if (outputs.containsKey(outputId)) {
      outputs.remove(outputId)
    } else {
      outputsToRemove.add(outputId)
    }
  }
}
