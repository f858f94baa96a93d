/*
 * An application-level service that reads and edits Jupyter cell tags for the notebook shown in an
 * editor. Cells are looked up by their ordinal index through the editor's notebook file. A missing
 * notebook or cell makes edits return early and getters return null. An edit changes the cell
 * metadata first and then informs every registered RemoteMetadataUpdater extension. After that, if
 * the editor has an interval pointer for that ordinal, the tag listeners and the notebook-changed
 * notification run on the event dispatch thread.
 */
package com.intellij.jupyter.core.jupyter.nbformat.tags

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.jupyter.core.remote.RemoteMetadataUpdater
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

@Service
class JupyterTagsService {

  companion object {
    fun getInstance(): JupyterTagsService =
      service<JupyterTagsService>()
  }

  /**
   * Returns null when the editor has no notebook. A tag used by several cells appears once in the
   * set.
   */
  fun getAllTagsForNotebook(editor: Editor): Set<JupyterTag>? {
    return editor.notebookFileOrNull?.notebook?.computeCells()?.flatMap {
      it.metadata.getTags().orEmpty()
    }?.toSet()
  }

  fun addTagToCell(editor: Editor, cellIndex: Int, tag: JupyterTag) {
    // Since tag is non-null, this simply wraps it in a one-element list.
    addTagsToCell(editor, cellIndex, listOfNotNull(tag))
  }

  fun addTagsToCell(editor: Editor, cellIndex: Int, tags: List<JupyterTag>) {
    val notebook = editor.notebookFileOrNull?.notebook ?: return
    val cell = notebook.getCellOrNull(cellIndex) ?: return

    // Every tag is added to the metadata before any remote updater is called.
    tags.forEach { cell.metadata.addTag(it) }
    tags.forEach { updateRemoteAdd(editor, cellIndex, it) }

    // With no pointer for this ordinal, the metadata and remote updates still stand, but no
    // listener is told about them.
    val pointer = NotebookIntervalPointerFactory.getOrNull(editor)?.getForOrdinalIfExists(cellIndex) ?: return
    notifyTagsChanged(notebook, pointer)
  }

  fun removeTagFromCell(editor: Editor, cellIndex: Int, tag: JupyterTag) {
    val notebook = editor.notebookFileOrNull?.notebook ?: return
    val cell = notebook.getCellOrNull(cellIndex) ?: return

    cell.metadata.removeTag(tag)
    updateRemoteRemove(editor, cellIndex, tag)

    // Usage is recorded only for removals. Additions made through addTagsToCell are not counted
    // here.
    JupyterFeaturesCollector.onCellTagRemoved()

    val pointer = NotebookIntervalPointerFactory.getOrNull(editor)?.getForOrdinalIfExists(cellIndex) ?: return
    notifyTagsChanged(notebook, pointer)
  }

  /**
   * @return List of tags for cell with [cellIndex] ordinal from [editor]
   */
  fun getTagsForCell(editor: Editor, cellIndex: Int): List<JupyterTag>? {
    return getJupyterCellForEditor(editor, cellIndex)?.metadata?.getTags()
  }

  private fun updateRemoteRemove(editor: Editor, cellIndex: Int, tag: JupyterTag) {
    // Extensions are called in list order, each with the same editor, index and tag.
    for (it in RemoteMetadataUpdater.EP_NAME.extensionList) {
      it.tagRemoved(editor, cellIndex, tag)
    }
  }

  private fun updateRemoteAdd(editor: Editor, cellIndex: Int, tag: JupyterTag) {
    for (it in RemoteMetadataUpdater.EP_NAME.extensionList) {
      it.tagAdded(editor, cellIndex, tag)
    }
  }

  private fun getJupyterCellForEditor(editor: Editor, cellIndex: Int) = editor.notebookFileOrNull?.notebook?.getCellOrNull(cellIndex)

  private fun notifyTagsChanged(notebook: JupyterNotebook, intervalPointer: NotebookIntervalPointer) {
    // The listeners are scheduled on the event dispatch thread, so a caller on another thread may
    // return before they run. The tag listeners fire before the general notebook-changed
    // notification.
    runInEdt {
      notebook.listeners.tagsListeners.multicaster.tagsUpdated(intervalPointer)
      notebook.notifyNotebookChanged()
    }
  }
}
