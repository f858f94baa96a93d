/*
 * Turns notebook cell outputs, fed one at a time to createOutputInfo, into descriptors for the web
 * output view. Display-data outputs without JavaScript become Output descriptors at once.
 * JavaScript payloads are held in the collector and returned together as one JavaScript descriptor
 * when a null pair marks the end, so a collector serves one pass and the null call must come last.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterDataKeyCollector {
  /**
   * Lines of each application/javascript payload seen so far, in arrival order.
   */
  private val js = mutableListOf<String>()
  /**
   * Makes sure at most one output per collector is flagged as unsafe.
   */
  private var unsafeMarkerCreated = false

  // Special marker on last because it's also output which will run after all js in cell
  fun createOutputInfo(outputAndIndex: Pair<JupyterOutput?, Int>?,
                       interval: NotebookCellLines.Interval,
                       editor: Editor): JupyterWebOutputInfo? {
    val pointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    val outputApi = JupyterWebOutputApi.get(editor)

    if (outputAndIndex == null) {
      // finished
      if (js.isEmpty()) return null
      // The whole buffer becomes one descriptor under a fresh output id.
      return JupyterWebOutputInfo.JavaScript(js.toTypedArray(), outputApi.createOutputId())
    }
    val (output, outputIndex) = outputAndIndex

    // Outputs other than display data produce nothing.
    if (output !is JupyterDisplayDataOutput) return null
    val data = output.data
    val javaScript = data.getAsMultiline(MimeType.APPLICATION_JAVASCRIPT.mimeType)
    if (javaScript == null) {
      val isTrusted = JupyterNotebookTrustManager.isTrusted(editor, pointer)
      var unsafeMarker = false
      // True when the HTML contains a script tag and the cell is not trusted.
      val hasUntrusted = data.getAsString(MimeType.TEXT_HTML.mimeType)?.let { it.contains("<script") && !isTrusted } == true
      if (hasUntrusted && !unsafeMarkerCreated) {
        unsafeMarkerCreated = true
        unsafeMarker = true
      }
      val jupyterCell = pointer.toJupyterCell(editor as EditorImpl)
      return JupyterWebOutputInfo.Output(data.toV4Json().toString(),
                                         "${jupyterCell!!.id}_$outputIndex",
                                         pointer.get()!!.ordinal,
                                         outputIndex,
                                         unsafeMarker,
                                         jupyterCell.id)
    }
    else {
      // JavaScript outputs return no descriptor of their own until the final call.
      js.addAll(javaScript)
    }
    return null
  }
}
