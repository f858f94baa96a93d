/*
 * Builds a right-aligned, transparent row with one label per tag of a cell. The row is filled once
 * at construction, then again whenever the notebook's tags listener reports a change for this
 * cell's interval pointer. The controller passes itself as the disposable when it registers the
 * listener. Tags are looked up by the cell's ordinal, and the row is hidden when the cell has
 * none.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.tags

import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsEventListener
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.notebooks.ui.visualization.NotebookCellTagLabel
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * The tags of a cell, one label each, shown below the cell; the labels follow tag changes of the
 * cell while this controller lives.
 */
internal class NotebookCellTagsPanelController(val editorCell: EditorCell) : Disposable.Default {
  /**
   * FlowLayout gaps are 4 pixels between labels and 0 vertically.
   */
  val component = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply { isOpaque = false }

  init {
    editorCell.editor.notebookFileOrNull?.notebook?.listeners?.tagsListeners?.addListener(object : JupyterTagsEventListener {
      override fun tagsUpdated(intervalPointer: NotebookIntervalPointer) {
        if (intervalPointer == editorCell.intervalPointer) updateTags()
      }
    }, this)
    updateTags()
  }

  private fun updateTags() {
    // A cell with no interval keeps its current labels.
    val cellIndex = editorCell.intervalOrNull?.ordinal ?: return
    val tags = JupyterTagsService.getInstance().getTagsForCell(editorCell.editor, cellIndex).orEmpty()
    component.removeAll()
    tags.forEach { component.add(NotebookCellTagLabel(it.name, cellIndex)) }
    component.isVisible = tags.isNotEmpty()
    component.revalidate()
    component.repaint()
  }
}
