/*
 * Supplies the structure view model for a Jupyter notebook editor. It creates a
 * JupyterStructureViewRoot for the tree and keeps a map from cell intervals to the tree elements
 * built for them. It also reports each cell's execution status from the editor's execution info.
 * The root fills the map through setIntervalToComponent while it builds its children, and
 * fireModelUpdate empties it before every rebuild.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TextEditorBasedStructureViewModel
import com.intellij.jupyter.core.editor.NotebookExecutionInfo
import com.intellij.jupyter.core.editor.executionInfo
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

class JupyterStructureViewModel(
  psiFile: JupyterFile,
  @get:JvmName("editorValue") val editor: Editor?,
) : TextEditorBasedStructureViewModel(editor, psiFile), StructureViewModel.ElementInfoProvider {
  var selectionManager: JupyterStructureViewSelectionManager? = null
  /**
   * Captured once at construction; when there is no editor or no execution info, getCellStatus
   * reports NOT_STARTED for every cell.
   */
  private val executionInfo: NotebookExecutionInfo? = editor?.executionInfo
  private var cachedExecutingCellOrdinal: Int? = null

  companion object {
    val JUPYTER_STRUCTURE_MODEL_KEY: Key<JupyterStructureViewModel> = Key.create("JUPYTER_STRUCTURE_VIEW_MODEL")
  }

  override fun getRoot(): StructureViewTreeElement = JupyterStructureViewRoot(psiFile as JupyterFile, this)

  override fun isAlwaysShowsPlus(element: StructureViewTreeElement?): Boolean = false

  override fun isAlwaysLeaf(element: StructureViewTreeElement?): Boolean = false

  public override fun getEditor(): Editor? = editor

  /**
   * The map is emptied before the superclass update because setIntervalToComponent appends;
   * without this, elements from earlier builds would pile up under the same interval.
   */
  public override fun fireModelUpdate() {
    cachedExecutingCellOrdinal = null
    intervalToElements.clear()
    super.fireModelUpdate()
  }

  /**
   * One interval can map to several elements, for example a markdown cell holding several
   * headings, or a heading reached both as its own cell and as the nearest heading of a code cell.
   */
  private val intervalToElements: MutableMap<NotebookCellLines.Interval, MutableList<JupyterStructureViewCellElement>> = LinkedHashMap()

  fun setIntervalToComponent(interval: NotebookCellLines.Interval, component: JupyterStructureViewCellElement): Boolean = intervalToElements.computeIfAbsent(interval) {
    mutableListOf()
  }.add(component)

  fun getComponentsByInterval(interval: NotebookCellLines.Interval): List<JupyterStructureViewCellElement>? = intervalToElements[interval]

  /**
   * Checks run in order and are all skipped when no cell is current. Example: current cell 3 is
   * RUNNING and cell 5 is queued, so ordinal 3 gives RUNNING, 5 gives QUEUED and 7 gives
   * NOT_STARTED.
   */
  fun getCellStatus(ordinal: Int): ProgressStatus {
    val info = executionInfo ?: return ProgressStatus.NOT_STARTED
    // Current, queued and error cells are held as references whose get() can return null, which
    // then counts as no match.
    val currentCellOrdinal = info.currentCell?.get()?.ordinal

    return when {
      currentCellOrdinal == null -> ProgressStatus.NOT_STARTED

      ordinal == currentCellOrdinal && info.currentStatus == ProgressStatus.RUNNING -> ProgressStatus.RUNNING

      info.executionQueue.any { it.get()?.ordinal == ordinal } -> ProgressStatus.QUEUED

      info.errorCell?.get()?.ordinal == ordinal && info.currentStatus == ProgressStatus.STOPPED_ERROR -> ProgressStatus.STOPPED_ERROR

      else -> ProgressStatus.NOT_STARTED
    }
  }
}
