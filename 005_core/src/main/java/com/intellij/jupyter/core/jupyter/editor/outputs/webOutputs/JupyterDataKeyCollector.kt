/*
 * Turns a cell's outputs into web output descriptions, one call per output. Display-data outputs
 * that carry JavaScript are only accumulated and yield null. Other display-data outputs yield an
 * Output built from their v4 JSON, with an id made of the cell id and the output index. A call
 * with a null output returns all accumulated chunks as one JavaScript entry, so callers pass each
 * output first and then null.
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

internal class JupyterDataKeyCollector {
  private val javaScriptChunks = mutableListOf<String?>()
  /**
   * Set by the first untrusted HTML output containing "<script", so at most one output per
   * collector is flagged.
   */
  private var unsafeMarkerCreated = false // only one unsafe marker per collector

  fun createOutputInfo(outputAndIndex: Pair<JupyterOutput, Int>?, interval: NotebookCellLines.Interval, editor: Editor): JupyterWebOutputInfo? {
    val pointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    val outputApi = JupyterWebOutputApi[editor]
    // Null output acts as a flush: the chunks (null entries dropped) are returned with a fresh id
    // from the editor's web output API, or null when nothing was collected.
    if (outputAndIndex == null) { // no output - meaning we should render the accumulated JavaScript code
      if (javaScriptChunks.isEmpty()) {
        return null
      }
      return JupyterWebOutputInfo.JavaScript(javaScriptChunks.filterNotNull().toTypedArray(), outputApi.createOutputId())
    }

    val (output, outputIndex) = outputAndIndex
    if (output !is JupyterDisplayDataOutput) {
      // JavaScript could be spread across multiple outputs.
      // So to provide JavaScript, we just need a DisplayDataContainer.
      return null
    }
    val data = output.data
    val jsonNode = data.getAsMultiline(MimeType.APPLICATION_JAVASCRIPT.mimeType)
    if (jsonNode == null) {
      // renderHtml
      val isTrusted = JupyterNotebookTrustManager.isTrusted(editor, pointer)
      val html = data.getAsString(MimeType.TEXT_HTML.mimeType)
      // Example: untrusted outputs A and B both containing "<script": A gets true, B gets false; a
      // trusted output always gets false.
      val unsafeMarker = if (html?.contains("<script") == true && !isTrusted && !unsafeMarkerCreated) {
        unsafeMarkerCreated = true
        true
      }
      else {
        false
      }
      // Both `!!` expect the pointer to resolve to a live cell, and the cast expects an
      // EditorImpl; otherwise this throws. Output id example: cell id "abc", output index 2 gives
      // "abc_2".
      val cell = pointer.toJupyterCell(editor as EditorImpl)!!
      return JupyterWebOutputInfo.Output(data.toV4Json().toString(),
                                         "${cell.id}_$outputIndex",
                                         pointer.get()!!.ordinal, outputIndex,
                                         unsafeMarker, cell.id)
    }
    else {
      // renderJavaScript
      javaScriptChunks.addAll(jsonNode)
      return null
    }
  }
}
