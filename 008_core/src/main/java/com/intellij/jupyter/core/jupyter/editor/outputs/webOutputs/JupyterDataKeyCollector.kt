/*
 * Converts notebook outputs into web output descriptors, one call per output, while holding back
 * JavaScript. Outputs with an application/javascript entry are not rendered on their own. Their
 * lines pile up in the collector and come back as a single JavaScript info when the method is
 * called with a null output. Other display outputs become Output infos carrying a fresh id, the
 * cell ordinal and the output index. Outputs that are not display data yield null.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi.Companion.jupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.jupyter.core.jupyter.trust.JupyterNotebookTrustManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor

class JupyterDataKeyCollector {
  private val js = mutableListOf<String>()
  /**
   * Set once the first unsafe output has been flagged, so each collector instance flags at most
   * one output.
   */
  private var unsafeMarkerCreated = false

  fun createOutputInfo(outputAndIndex: Pair<JupyterOutput, Int>?,
                       interval: NotebookCellLines.Interval,
                       editor: Editor
  ): JupyterWebOutputInfo? {
    val pointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    val outputApi = editor.jupyterWebOutputApi
    if (outputAndIndex == null) {
      // The accumulated list is not cleared here, so every later null call returns all JavaScript
      // gathered so far.
      return if (js.isEmpty()) null
      else JupyterWebOutputInfo.JavaScript(js.toTypedArray(), outputApi.createOutputId(),)
    }

    val (output, outputIndex) = outputAndIndex

    if (output !is JupyterDisplayDataOutput) {
      return null
    }

    val data = output.data
    val outputJs = data.getAsMultiline(MimeType.APPLICATION_JAVASCRIPT.mimeType)
    if (outputJs == null) {
      val isTrusted = JupyterNotebookTrustManager.isTrusted(editor, pointer)
      // Example: an untrusted cell with HTML "<p><script>…" produces true on the first such output
      // and false on every later one, because unsafeMarkerCreated is then set.
      val unsafeMarker = data.getAsString(MimeType.TEXT_HTML.mimeType)?.contains("<script") == true && !isTrusted && !unsafeMarkerCreated
      if (unsafeMarker) {
        unsafeMarkerCreated = true
      }
      return JupyterWebOutputInfo.Output(data.toV4Json().toString(), outputApi.createOutputId(), pointer.get()!!.ordinal, outputIndex, unsafeMarker)
    }
    else {
      js.addAll(outputJs)
      return null
    }
  }

}
