/*
 * Routes size and position updates of web cell outputs to a listener, under the name
 * "boundsChanged", typed as an array of CellOutputBounds. Built from an editor, it passes each
 * array to the offscreen manager kept in that editor's user data; built from a type reference and
 * a listener, it passes the array to that listener instead.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.JupyterPreviewMessageListener
import com.intellij.openapi.editor.Editor

class JupyterBoundsMessageProcessor private constructor(private val editor: Editor?, typeRef: TypeReference<Array<CellOutputBounds>>,
                                                        givenListener: JupyterBoundsChangeListener?) : JupyterMessageProcessor<Array<CellOutputBounds>>("boundsChanged", typeRef) {
  constructor(editor: Editor) : this(editor, reference, null)

  /** Forwards the bounds to [listener] rather than to an editor's offscreen manager. */
  constructor(typeRef: TypeReference<Array<CellOutputBounds>>, listener: JupyterBoundsChangeListener) : this(null, typeRef, listener)

  companion object {
    private val reference = object : TypeReference<Array<CellOutputBounds>>() {}
  }

  /**
   * The editor!! holds because the given listener is null only through the Editor constructor; if
   * the editor has no offscreen manager, the bounds are dropped.
   */
  private val listener: JupyterBoundsChangeListener = givenListener ?: JupyterPreviewMessageListener {
    val offscreenManager = editor!!.getUserData(JupyterWebOutputApi.OFFSCREEN_MANAGER_KEY)
    offscreenManager?.changeCellBounds(it)
  }

  override fun process(dataFromMessage: Array<CellOutputBounds>, buffers: List<String>, metadata: JsonNode) {
    listener.windowsBoundChanged(dataFromMessage)
  }
}
