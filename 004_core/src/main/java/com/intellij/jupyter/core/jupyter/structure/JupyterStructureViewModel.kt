/*
 * Supplies the structure view model for a Jupyter file by building the tree from a root that wraps
 * the file and this model. A thread-safe index maps notebook cell intervals to the cell elements
 * shown for them, which lets selection code map a cell back to tree nodes. Cell progress comes
 * from the editor's execution state whenever an editor exists.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TextEditorBasedStructureViewModel
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import java.util.concurrent.ConcurrentHashMap

class JupyterStructureViewModel(psiFile: JupyterFile, private val editor: Editor?) :
  TextEditorBasedStructureViewModel(editor, psiFile), StructureViewModel.ElementInfoProvider {
  companion object {
    val JUPYTER_STRUCTURE_MODEL_KEY: Key<JupyterStructureViewModel> = Key.create<JupyterStructureViewModel>("JUPYTER_STRUCTURE_VIEW_MODEL")
  }

  var selectionManager: JupyterStructureViewSelectionManager? = null

  /**
   * Null when the model has no editor, and then getCellStatus reports NOT_STARTED for every
   * ordinal.
   */
  private val executionInfo: JupyterExecutionState? = editor?.let { JupyterExecutionState.getJupyterExecutionState(it) }
  private var cachedExecutingCellOrdinal: Int? = null

  override fun getRoot(): StructureViewTreeElement {
    return JupyterStructureViewRoot(psiFile as JupyterFile, this)
  }

  /**
   * Returning false here and in isAlwaysLeaf leaves expandability to each element's actual
   * children.
   */
  override fun isAlwaysShowsPlus(element: StructureViewTreeElement?): Boolean {
    return false
  }

  override fun isAlwaysLeaf(element: StructureViewTreeElement?): Boolean {
    return false
  }

  override fun getEditor(): Editor? {
    return editor
  }

  override fun fireModelUpdate() {
    cachedExecutingCellOrdinal = null
    super.fireModelUpdate()
  }

  /**
   * Several tree elements can share one interval, so each key holds a list; within this class
   * entries are only added, never removed.
   */
  private val intervalToElements: ConcurrentHashMap<NotebookCellLines.Interval, MutableList<JupyterStructureViewCellElement>> = ConcurrentHashMap()

  fun setIntervalToComponent(interval: NotebookCellLines.Interval, component: JupyterStructureViewCellElement): Boolean {
    // computeIfAbsent creates the list for a new interval atomically; the Boolean returned comes
    // from the list's add.
    return intervalToElements.computeIfAbsent(interval) { mutableListOf() }.add(component)
  }

  fun getComponentsByInterval(interval: NotebookCellLines.Interval): MutableList<JupyterStructureViewCellElement>? {
    // Gives null, not an empty list, for an interval that was never registered.
    return intervalToElements[interval]
  }

  fun getCellStatus(ordinal: Int): ProgressStatus {
    return (executionInfo?.getProgressStatus(ordinal) ?: ProgressStatus.NOT_STARTED)
  }
}
