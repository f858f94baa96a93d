/*
 * Forwards notebook cell tag and metadata changes from a local editor to a remote API, each call
 * launched in the background. Tag changes target the given editor and cell ordinal. Metadata
 * changes first find every open text editor whose notebook holds the cell, then send one remote
 * call per editor with the cell's index. If the cell has no index, or no open editor shows it,
 * nothing is sent.
 */
package com.intellij.jupyter.split.frontend

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground as launchIO
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.remote.RemoteMetadataUpdater
import com.intellij.jupyter.core.remote.RemoteMetadataUpdaterApi
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.remoteApiDescriptor

class RemoteMetadataUpdaterHandler : RemoteMetadataUpdater {

  override fun tagAdded(editor: Editor, cellOrdinal: Int, tag: JupyterTag) {
    launchIO {
      // The remote API is resolved inside the background job on every call, not cached, so each
      // change does its own lookup.
      val remoteOutputsUpdater = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteMetadataUpdaterApi>())
      remoteOutputsUpdater.addTag(editor.editorId(), cellOrdinal, tag)
    }
  }

  override fun tagRemoved(editor: Editor, cellOrdinal: Int, tag: JupyterTag) {
    launchIO(RemoteMetadataUpdaterHandlerTagRemovedClosure(editor, cellOrdinal, tag))
  }

  override fun setMetadata(cell: JupyterCell, key: String, value: JsonNode) {
    // Editors and index are gathered on the calling thread before the job starts. A cell with no
    // index, or one no editor shows, is dropped without error.
    val (editors, cellIndex) = getEditorsAndCellId(cell) ?: return
    launchIO {
      val remoteOutputsUpdater = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteMetadataUpdaterApi>())
      for (editor in editors) {
        // The JsonNode is sent as JSON text, so a text node foo travels as "foo" with its quotes.
        remoteOutputsUpdater.setMetadata(editor.editorId(), cellIndex, key, value.toString())
      }
    }
  }

  override fun removeMetadata(cell: JupyterCell, key: String) {
    val (editors, cellIndex) = getEditorsAndCellId(cell) ?: return
    launchIO {
      val remoteOutputsUpdater = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteMetadataUpdaterApi>())
      for (editor in editors) {
        remoteOutputsUpdater.removeMetadata(editor.editorId(), cellIndex, key)
      }
    }
  }

  /**
   * Cells are matched by id across all open projects, while the returned number is the cell's own
   * index.
   */
  private fun getEditorsAndCellId(cell: JupyterCell): Pair<List<Editor>, Int>? {
    val cellIndex = cell.index ?: return null
    // All open text editors, across projects, whose notebook contains this cell
    val editors = ProjectManager.getInstance().openProjects.flatMap { project ->
      FileEditorManager.getInstance(project).allEditors.mapNotNull { fileEditor ->
        (fileEditor as? TextEditor)
          ?.editor
          ?.takeIf { it.notebookOrNull?.computeCells()?.any { c -> c.id == cell.id } == true }
      }
    }
    if (editors.isEmpty()) return null
    return editors to cellIndex
  }
}
