package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.Output
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.UpdateOutputs
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.notebooks.visualization.InlaysChangedListener

// A buffer that stores all information about output and js that should be updated in the web view
// On inlaysChanged, it sends all the information to the front end
class JupyterPreviewOutputsBuffer(private val socket: JupyterWebViewClient) : InlaysChangedListener {

  private data class NodeToIndex(val node: String, val index: Int, val isTrusted: Boolean)

  /**
   * Keyed by output id, so a later addOutput for the same id replaces the pending one; insertion
   * order is the order outputs are sent.
   */
  private val outputs: LinkedHashMap<String, NodeToIndex> = linkedMapOf()
  private val js: LinkedHashMap<String, Array<String>> = linkedMapOf()
  /**
   * Holds only ids that were already sent in an earlier flush; ids still pending are dropped from
   * outputs instead.
   */
  private val outputsToRemove: LinkedHashSet<String> = LinkedHashSet()

  override fun inlaysChanged() {
    // We have no information to send to the front end, so we don't send anything
    if (outputs.isEmpty() && outputsToRemove.isEmpty() && js.isEmpty()) return

    /**
     * Snippets of all outputs are concatenated in insertion order into one flat array.
     */
    val flattenJs = js.values.flatMap { it.toList() }.toTypedArray()
    val newOutputs = outputs
      .map { Output(it.key, stringOutputToJson(it.value.node), it.value.index, it.value.isTrusted) }.toTypedArray()

    val command = UpdateOutputs(outputsToRemove.toTypedArray(), newOutputs, flattenJs)
    /**
     * The command is built before the maps are cleared below, so the background send only sees the
     * copied arrays.
     */
    launchBackground {
      socket.updateOutputs(command)
    }
    // Clearing all the information that has already been sent to the front end
    outputs.clear()
    outputsToRemove.clear()
    js.clear()
  }

  private fun stringOutputToJson(data: String): JsonNode {
    // Each stored output string must be valid JSON; a malformed one makes readTree throw and
    // aborts the whole flush before the maps are cleared.
    return jackson.readTree(data)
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

  /**
   * An output added and removed before a flush is never sent at all, so no removal is needed for
   * it.
   */
  fun removeOutput(outputId: String) {
    if (outputs.containsKey(outputId)) {
      outputs.remove(outputId)
    }
    else {
      outputsToRemove.add(outputId)
    }
  }
}
