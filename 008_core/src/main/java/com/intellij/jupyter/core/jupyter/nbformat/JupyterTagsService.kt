/*
 * Reads and edits Jupyter cell tags for the notebook open in an editor, where cells are addressed
 * by number and each lookup gives up quietly when the editor has no notebook or the cell is
 * absent. Each edit changes the cell metadata first, then tells every registered remote metadata
 * updater, then refreshes the cell inlay and finally fires the notebook-changed notification, so
 * listeners see metadata that is already updated.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.remote.RemoteMetadataUpdater
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

@Service
class JupyterTagsService {
  companion object {
    fun getInstance(): JupyterTagsService = service<JupyterTagsService>()
  }

  /**
   * Returns null only when the editor has no notebook; cells without tags add nothing, and the set
   * drops duplicates, so tags [a, b] and [b] give {a, b}.
   */
  fun getAllTagsForNotebook(editor: Editor): Set<JupyterTag>? {
    val cells = editor.notebookFileOrNull?.notebook?.computeCells() ?: return null
    val allTags = mutableListOf<JupyterTag>()
    cells.forEach {
      allTags.addAll(it.metadata.getTags() ?: listOf())
    }
    return allTags.toSet()
  }

  fun addTagToCell(editor: Editor, cellNumber: Int, tag: JupyterTag) {
    // An unknown cell number ends the call here, before any updater, inlay or listener is touched.
    val cell = editor.notebookFileOrNull?.notebook?.getCellOrNull(cellNumber) ?: return
    cell.metadata.addTag(tag)
    RemoteMetadataUpdater.EP_NAME.extensionList.forEach { it.tagAdded(editor, cellNumber, tag) }

    // Update the inlay
    val intellijCell = NotebookCellInlayManager.get(editor)?.getCell(cellNumber)
    intellijCell?.update()

    // Notify listeners of the change
    val notebook = editor.notebookFileOrNull?.notebook
    if (notebook != null) {
      notebook.notifyNotebookChanged()
    }
  }

  fun removeTagFromCell(editor: Editor, cellNumber: Int, tag: JupyterTag) {
    val cell = editor.notebookFileOrNull?.notebook?.getCellOrNull(cellNumber) ?: return
    cell.metadata.removeTag(tag)
    RemoteMetadataUpdater.EP_NAME.extensionList.forEach { it.tagRemoved(editor, cellNumber, tag) }
    // Only removal is reported to the usage collector; adding a tag records nothing.
    JupyterFeaturesCollector.onCellTagRemoved()

    // Update the inlay
    val intellijCell = NotebookCellInlayManager.get(editor)?.getCell(cellNumber)
    intellijCell?.update()

    // Notify listeners of the change
    val notebook = editor.notebookFileOrNull?.notebook
    if (notebook != null) {
      notebook.notifyNotebookChanged()
    }
  }

  /**
   * Null covers three cases: no notebook, no cell at that number, or a cell whose metadata has no
   * tags.
   */
  fun getTagsForCell(editor: Editor, cellNumber: Int): List<JupyterTag>? {
    return getJupyterCellForEditor(editor, cellNumber)?.metadata?.getTags()
  }

  private fun getJupyterCellForEditor(editor: Editor, cellNumber: Int): JupyterCell? {
    return editor.notebookFileOrNull?.notebook?.getCellOrNull(cellNumber)
  }
}
