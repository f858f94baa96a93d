/*
 * Mirrors remote notebook outputs into frontend notebook editors, with all work launched as
 * coroutines in the injected scope. `init` starts one subscription to every `NotebookOutputsData`
 * entity, and per-editor or per-cell work is handed to closure objects. For each cell update, tags
 * are applied on the EDT. The cell's result attribute is decoded, its execution count is stored on
 * the notebook cell, and the result is passed to the editor cell on the EDT.
 */
package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.NotebookOutputsData
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.jupyter.core.jupyter.editor.outputs.HasExecutionCount
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

@Service
class RemoteOutputsUpdaterFrontService(internal val coroutineScope: CoroutineScope) {
  /**
   * Ensures `subscribeToNotebooks` runs at most once per service, even if several threads call
   * `init`.
   */
  private val initialized = AtomicBoolean(false)

  fun init() {
    // `getAndSet` returns the previous value, so only the first caller sees false and goes on to
    // subscribe.
    if (initialized.getAndSet(true)) return
    subscribeToNotebooks()
  }

  fun onEditorCreated(editor: Editor) {
    coroutineScope.launch(block = RemoteOutputsUpdaterFrontServiceOnEditorCreatedClosure(editor, this))
  }

  private fun subscribeToNotebooks() {
    coroutineScope.launch {
      each(NotebookOutputsData).collect(RemoteOutputsUpdaterFrontServiceSubscribeToNotebooksClosure1x1(this@RemoteOutputsUpdaterFrontService))
    }
  }

  internal suspend fun updateTags(editor: Editor, cellIndex: Int, tags: List<JupyterTag>) {
    try {
      // An empty tag list returns early, without switching to the EDT.
      if (tags.isEmpty()) return

      withContext(Dispatchers.EDT, RemoteOutputsUpdaterFrontServiceUpdateTagsClosure2(editor, cellIndex, tags))
    }
    catch (e: Exception) {
      e.printStackTrace()
    }
  }

  internal fun subscribeToResults(editor: Editor, cellIndex: Int, outputUpdate: CellOutputsData) {
    coroutineScope.launch {
      // The block runs for each value emitted for the result attribute, until the service scope is
      // cancelled.
      outputUpdate.asQuery()[CellOutputsData.resultAttr].collect { s ->
        try {
          val result = JupyterRemoteOutputsUtils.decodeFromJsonElement(s)
          // If the editor has no inlay manager, `!!` throws; the catch below logs it and
          // collection continues with the next value.
          val inlayManager = NotebookCellInlayManager.get(editor)!!
          val notebook = editor.notebookFile.notebook

          // Prefer the execution count carried by the outputs, fall back to the stored one
          val executionCount = result.firstOrNull { it is HasExecutionCount }?.let { (it as HasExecutionCount).executionCount }
                               ?: outputUpdate.executionCount

          // A count of 0 leaves the stored cell count unchanged, for example when no output has a
          // count and the stored one is 0.
          if (executionCount != 0) {
            val jupyterCell = notebook.getCellOrNull(cellIndex)
            jupyterCell?.executionCount = executionCount
          }

          val editorCell = inlayManager.getCell(cellIndex)
          // Hands the result to the editor cell in a separate EDT coroutine, so this collector
          // does not wait for it.
          coroutineScope.launch(Dispatchers.EDT, block = RemoteOutputsUpdaterFrontServiceSubscribeToResultsClosure1x1x1(editorCell, result))
        }
        catch (e: Exception) {
          Logger.getInstance(CoroutineScope::class.java).warn(e)
        }
      }
    }
  }

  internal fun subscribeToStatus(editor: Editor, cellIndex: Int, outputUpdate: CellOutputsData) {
    coroutineScope.launch(block = RemoteOutputsUpdaterFrontServiceSubscribeToStatusClosure(outputUpdate, editor, cellIndex))
  }

  internal fun subscribeToOutputs(editor: Editor, notebookOutputsData: NotebookOutputsData) {
    coroutineScope.launch(block = RemoteOutputsUpdaterFrontServiceSubscribeToOutputsClosure(notebookOutputsData, this, editor))
  }

  fun updateAllOutputs(editor: Editor) {
    coroutineScope.launch(block = RemoteOutputsUpdaterFrontServiceUpdateAllOutputsClosure(editor))
  }

  companion object {
    fun getInstance(): RemoteOutputsUpdaterFrontService = service()
  }
}
