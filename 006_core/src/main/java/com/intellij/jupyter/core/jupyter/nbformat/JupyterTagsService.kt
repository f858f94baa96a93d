/*
 * Project-level service that reads cell tags from the notebook behind an editor; every query
 * resolves editor, notebook file and notebook in turn and yields null when any of them is missing.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class JupyterTagsService {
  companion object {
    fun getInstance(project: Project): JupyterTagsService {
      return project.service<JupyterTagsService>()
    }
  }

  fun getAllTagsForNotebook(editor: Editor): Set<JupyterTag>? {
    val notebookFile = editor.getNotebookFileOrNull() ?: return null
    val notebook = notebookFile.notebook ?: return null
    // Unions tags over all cells with duplicates removed; untagged cells add nothing, and a null
    // from computeCells gives null.
    return notebook.computeCells()?.flatMap { it.metadata.tags.orEmpty() }?.toSet()
  }

  fun getTagsForCell(editor: Editor, cellNumber: Int): List<JupyterTag>? {
    // Null here covers both a missing cell and a cell with no tags.
    return getJupyterCellForEditor(editor, cellNumber)?.metadata?.tags
  }

  private fun getJupyterCellForEditor(editor: Editor, cellNumber: Int): JupyterCell? {
    return editor.getNotebookFileOrNull()?.notebook?.getCellOrNull(cellNumber)
  }
}
