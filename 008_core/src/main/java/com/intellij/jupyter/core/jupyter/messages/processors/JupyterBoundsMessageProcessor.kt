/*
 * Registered for the boundsChanged message type. The payload is read through the supplied type
 * reference as an array of cell output bounds and passed unchanged to the listener, while buffers
 * and metadata are ignored.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds

class JupyterBoundsMessageProcessor(typeRef: TypeReference<Array<CellOutputBounds>>,
                                    private val listener: JupyterBoundsChangeListener
):
  JupyterMessageProcessor<Array<CellOutputBounds>>("boundsChanged", typeRef) {
  override fun process(dataFromMessage: Array<CellOutputBounds>, buffers: List<String>, metadata: JsonNode) {
    listener.windowsBoundChanged(dataFromMessage)
  }
}
