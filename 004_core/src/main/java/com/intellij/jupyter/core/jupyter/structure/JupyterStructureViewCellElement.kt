/*
 * Models one notebook cell, or a heading within a cell, as a node in the notebook structure tree,
 * with child nodes, a display icon and a navigation target. Each node stores only its own
 * execution state. Status updates set that state, then push it up through parent nodes, which
 * accept it only if their current state allows that change. When the tree draws a node, it picks
 * the most urgent state found in the node's own subtree. Code cells also get in-cell structure
 * elements from their PSI cell, placed ahead of the stored children each time the children are
 * read.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.icons.AllIcons
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

class JupyterStructureViewCellElement(
  private val cell: NotebookCellLines.Interval,
  private val title: String,
  val level: Int,
  val parent: JupyterStructureViewCellElement? = null,
  val model: JupyterStructureViewModel,
  val cellType: JupyterCellType,
  private val indexInCell: Int? = null,
) : StructureViewTreeElement {
  /**
   * The property needs a separate JVM getter name because the explicit getInterval() function
   * below already has the default getter's signature.
   */
  @get:JvmName("intervalValue") val interval: NotebookCellLines.Interval get() = cell


  /**
   * Returned by getValue so that two elements built with the same interval, title, level and
   * in-cell index compare equal as data-class values.
   */
  private data class ValueKey(
    val interval: NotebookCellLines.Interval,
    val title: String,
    val level: Int,
    val indexInCell: Int?
  )

  private val children = mutableListOf<TreeElement>()
  /**
   * This is only the node's own state; the shown state also depends on descendants, through
   * getExecutionState.
   */
  private var executionState: JupyterStructureElementState = JupyterStructureElementState.NOT_RUNNING
  private val associatedIntervals = mutableListOf<NotebookCellLines.Interval>()

  fun getInterval(): NotebookCellLines.Interval = cell

  fun addChild(child: TreeElement): Boolean {
    return children.add(child)
  }

  /**
   * Duplicates are kept, since the backing list does no de-duplication.
   */
  fun associateInterval(interval: NotebookCellLines.Interval): Boolean {
    return associatedIntervals.add(interval)
  }

  /**
   * Collects associated intervals from this node and, recursively, from every child cell element.
   * The node's own cell interval is not added unless it was associated explicitly, and children
   * that are not cell elements are skipped.
   */
  fun collectAllRelatedIntervals(): List<NotebookCellLines.Interval> {
    val intervals = mutableListOf<NotebookCellLines.Interval>()
    intervals.addAll(associatedIntervals)
    children.forEach { child ->
      (child as? JupyterStructureViewCellElement)?.let {
        intervals.addAll(it.collectAllRelatedIntervals())
      }
    }
    return intervals
  }

  /**
   * A null status, or any status not listed here, leaves the state unchanged.
   */
  fun updateStatus(status: ProgressStatus?) {
    when (status) {
      ProgressStatus.RUNNING -> markAsExecuting()
      ProgressStatus.QUEUED -> markAsQueued()
      ProgressStatus.STOPPED_ERROR -> markAsError()
      ProgressStatus.STOPPED_OK -> markAsCompleted()
      else -> {
      }
    }
  }

  private fun markAsExecuting() {
    executionState = JupyterStructureElementState.RUNNING
    parent?.propagateState(JupyterStructureElementState.RUNNING)
  }

  private fun markAsQueued() {
    // Only an idle node becomes queued, so a cell that is running, completed or in error keeps its
    // state when it is queued again.
    if (executionState == JupyterStructureElementState.NOT_RUNNING) {
      executionState = JupyterStructureElementState.QUEUED
      parent?.propagateState(JupyterStructureElementState.QUEUED)
    }
  }

  private fun markAsError() {
    // Unlike propagateState, the mark methods overwrite this node's own state without checking
    // shouldUpdateState; the check applies only to ancestors.
    executionState = JupyterStructureElementState.ERROR
    parent?.propagateState(JupyterStructureElementState.ERROR)
  }

  private fun markAsCompleted() {
    executionState = JupyterStructureElementState.COMPLETED
    parent?.propagateState(JupyterStructureElementState.COMPLETED)
  }

  /**
   * Climbing stops at the first ancestor that rejects the state, so ancestors above it are not
   * changed either.
   */
  private fun propagateState(state: JupyterStructureElementState) {
    if (shouldUpdateState(state)) {
      executionState = state
      parent?.propagateState(state)
    }
  }

  /**
   * ERROR is final for propagation. For example, a RUNNING parent ignores QUEUED from a child but
   * accepts COMPLETED, and a COMPLETED parent accepts RUNNING again.
   */
  private fun shouldUpdateState(newState: JupyterStructureElementState): Boolean {
    return when (executionState) {
      JupyterStructureElementState.NOT_RUNNING -> true
      JupyterStructureElementState.QUEUED -> newState == JupyterStructureElementState.RUNNING || newState == JupyterStructureElementState.ERROR
      JupyterStructureElementState.RUNNING -> newState == JupyterStructureElementState.ERROR || newState == JupyterStructureElementState.COMPLETED
      JupyterStructureElementState.COMPLETED -> newState == JupyterStructureElementState.RUNNING || newState == JupyterStructureElementState.QUEUED || newState == JupyterStructureElementState.ERROR
      JupyterStructureElementState.ERROR -> false
    }
  }

  // Effective state: the highest-priority state found on this element or any of its descendants
  private fun getExecutionState(): JupyterStructureElementState {
    // Own ERROR or RUNNING already ranks highest or second-highest, so the walk over descendants
    // is skipped.
    if (executionState in setOf(JupyterStructureElementState.ERROR, JupyterStructureElementState.RUNNING)) {
      return executionState
    }
    val childStates = children.mapNotNull {
      (it as? JupyterStructureViewCellElement)?.getExecutionState()
    }
    val priorityOrder = listOf(
      JupyterStructureElementState.ERROR,
      JupyterStructureElementState.RUNNING,
      JupyterStructureElementState.QUEUED,
      JupyterStructureElementState.COMPLETED
    )
    // The first state in priority order held by this node or any child wins. For example, own
    // COMPLETED with one child QUEUED gives QUEUED, and nothing found gives NOT_RUNNING.
    return priorityOrder.find { state ->
      executionState == state || childStates.any { it == state }
    } ?: JupyterStructureElementState.NOT_RUNNING
  }

  private fun getIcon(): Icon {
    return when (getExecutionState()) {
      JupyterStructureElementState.NOT_RUNNING -> getCellTypeIcon()
      JupyterStructureElementState.QUEUED -> AllIcons.General.History
      JupyterStructureElementState.RUNNING -> AllIcons.RunConfigurations.TestState.Run_run
      JupyterStructureElementState.COMPLETED -> AllIcons.RunConfigurations.TestPassed
      JupyterStructureElementState.ERROR -> JupyterCoreIcons.ResultIncorrect
    }
  }

  private fun getCellTypeIcon(): Icon {
    return when (cell.type.toJupyterCellType()) {
      JupyterCellType.MARKDOWN -> JupyterCoreIcons.MarkdownCell
      JupyterCellType.CODE -> JupyterCoreIcons.CodeCell
      else -> EmptyIcon.create(16, 16)
    }
  }

  override fun navigate(requestFocus: Boolean) {
    // Nothing happens without a selection manager, or when the PSI cell is missing or no longer
    // valid.
    model.selectionManager?.withNavigationFlag {
      getRespectivePsiCell()?.takeIf { it.isValid }?.navigate(requestFocus)
    }
  }

  private fun getRespectivePsiCell(): JupyterPsiCellImpl? {
    val editor = model.editor ?: return null
    // The PSI cell is found by the cell's ordinal, and the result is null when no editor is
    // attached or the PSI cell is of another class.
    return JupyterHelper.getPsiCell(editor, cell.ordinal) as? JupyterPsiCellImpl
  }

  override fun getChildren(): Array<TreeElement> {
    return if (cellType != JupyterCellType.CODE) {
      children.toTypedArray()
    } else {
      // In-cell elements are computed again on every call, and the stored children alone are
      // returned when no PSI cell can be resolved.
      val psiCell = getRespectivePsiCell() ?: return children.toTypedArray()
      val childrenInCell = JupyterStructureViewElementsRetriever.getStructureElements(psiCell)
      return (childrenInCell + children).toTypedArray()
    }
  }


  override fun getPresentation(): ItemPresentation {
    return JupyterStructureItemPresentation(title, null, getIcon(), level)
  }

  override fun canNavigate(): Boolean = true

  override fun canNavigateToSource(): Boolean = true

  override fun getValue(): Any = ValueKey(cell, title, level, indexInCell)
}
