/*
 * Represents one node of a notebook structure view tree for a cell interval, holding its child
 * nodes and any extra intervals grouped under it. Execution progress passed to updateStatus is
 * stored on the node and pushed up the parent chain, where ancestors only move forward through
 * queued, running and error. The displayed icon merges the node's own state with its descendants'
 * states and falls back to a cell-type icon when nothing is pending. Navigation finds the cell's
 * PSI element through the model's editor.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.icons.AllIcons
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

internal class JupyterStructureViewCellElement(
  private val cell: NotebookCellLines.Interval,
  private val title: String,
  val level: Int,
  val parent: JupyterStructureViewCellElement? = null,
  val model: JupyterStructureViewModel,
  val cellType: JupyterCellType,
  val isCodeCellHeading: Boolean = false
) : StructureViewTreeElement {
  private val children: MutableList<TreeElement> = mutableListOf()
  private var executionState = JupyterStructureElementState.NOT_RUNNING
  /**
   * Extra intervals added through associateInterval; the node's own cell is not in this list
   * unless it is added explicitly.
   */
  private val associatedIntervals = mutableListOf<NotebookCellLines.Interval>()

  fun addChild(child: TreeElement) = children.add(child)
  fun associateInterval(interval: NotebookCellLines.Interval) = associatedIntervals.add(interval)

  /**
   * Depth-first: this node's associated intervals come first, then each element child's, in child
   * order; other TreeElement children add nothing, and duplicates are kept.
   */
  fun collectAllRelatedIntervals(): List<NotebookCellLines.Interval> {
    val allIntervals = mutableListOf<NotebookCellLines.Interval>()
    allIntervals.addAll(associatedIntervals)

    children.forEach { child ->
      if (child is JupyterStructureViewCellElement) {
        allIntervals.addAll(child.collectAllRelatedIntervals())
      }
    }

    return allIntervals
  }

  fun updateStatus(status: ProgressStatus?) {
    // A null status, or any status not listed, leaves the state unchanged, so no path here resets
    // a node to NOT_RUNNING.
    when (status) {
      ProgressStatus.RUNNING -> markAsExecuting()
      ProgressStatus.QUEUED -> markAsQueued()
      ProgressStatus.STOPPED_ERROR -> markAsError()
      else -> {}
    }
  }

  private fun markAsExecuting() {
    // Set without checking the current state, so it overwrites even ERROR on this node, while
    // ancestors accept it only through shouldUpdateState.
    executionState = JupyterStructureElementState.RUNNING
    parent?.propagateState(JupyterStructureElementState.RUNNING)
  }

  private fun markAsQueued() {
    // Only an idle node becomes queued, so a running or failed node is never moved back to QUEUED.
    if (executionState == JupyterStructureElementState.NOT_RUNNING) {
      executionState = JupyterStructureElementState.QUEUED
      parent?.propagateState(JupyterStructureElementState.QUEUED)
    }
  }

  private fun markAsError() {
    executionState = JupyterStructureElementState.ERROR
    parent?.propagateState(JupyterStructureElementState.ERROR)
  }

  private fun propagateState(state: JupyterStructureElementState) {
    if (shouldUpdateState(state)) {
      executionState = state
      parent?.propagateState(state)
    }
  }

  /**
   * Transitions only go forward: NOT_RUNNING, then QUEUED, then RUNNING, then ERROR. For example,
   * a RUNNING parent that receives QUEUED stays RUNNING, and propagation stops there, so higher
   * ancestors are not touched.
   */
  private fun shouldUpdateState(newState: JupyterStructureElementState): Boolean {
    return when (executionState) {
      JupyterStructureElementState.NOT_RUNNING -> true
      JupyterStructureElementState.QUEUED -> newState == JupyterStructureElementState.RUNNING ||
                                             newState == JupyterStructureElementState.ERROR
      JupyterStructureElementState.RUNNING -> newState == JupyterStructureElementState.ERROR
      JupyterStructureElementState.ERROR -> false
    }
  }

  // Effective state of this element combined with its children, by priority ERROR > RUNNING > QUEUED
  private fun getExecutionState(): JupyterStructureElementState {
    // ERROR and RUNNING on this node win outright, so the child scan is skipped.
    if (executionState in setOf(JupyterStructureElementState.ERROR, JupyterStructureElementState.RUNNING)) {
      return executionState
    }

    // For example, own state QUEUED with one child in ERROR gives ERROR; the node and all children
    // idle gives NOT_RUNNING.
    return children.mapNotNull { (it as? JupyterStructureViewCellElement)?.getExecutionState() }
      .let { states ->
        sequenceOf(
                JupyterStructureElementState.ERROR,
                JupyterStructureElementState.RUNNING,
                JupyterStructureElementState.QUEUED
        ).firstOrNull { state ->
          executionState == state || states.any { it == state }
        } ?: JupyterStructureElementState.NOT_RUNNING
      }
  }

  private fun getIcon(): Icon = when (getExecutionState()) {
    JupyterStructureElementState.NOT_RUNNING -> getCellTypeIcon()
    JupyterStructureElementState.QUEUED -> AllIcons.General.History
    JupyterStructureElementState.RUNNING -> AllIcons.RunConfigurations.TestState.Run_run
    JupyterStructureElementState.ERROR -> JupyterCoreIcons.ResultIncorrect
  }

  private fun getCellTypeIcon(): Icon {
    // Cell types other than markdown and code get a blank 16x16 icon.
    return when (cell.type.toJupyterCellType()) {
      JupyterCellType.MARKDOWN -> JupyterCoreIcons.MarkdownCell
      JupyterCellType.CODE -> JupyterCoreIcons.CodeCell
      else -> EmptyIcon.create(16, 16)
    }
  }

  override fun navigate(requestFocus: Boolean) {
    // Does nothing when the model has no selection manager, or when the PSI cell is missing or no
    // longer valid.
    model.selectionManager?.withNavigationFlag {
      getRespectivePsiCell()?.takeIf { it.isValid }?.navigate(requestFocus)
    }
  }

  private fun getRespectivePsiCell(): JupyterPsiCellImpl? {
    val editor = model.editor ?: return null
    // Looks the cell up by its ordinal; yields null without an editor or when the element is not a
    // JupyterPsiCellImpl.
    return JupyterHelper.getPsiCell(editor, cell.ordinal)?.let { it as? JupyterPsiCellImpl }
  }

  /**
   * Reports true even in the cases where navigate finds no target.
   */
  override fun canNavigate(): Boolean = true

  override fun getValue(): NotebookCellLines.Interval = cell

  /**
   * Built anew on each call, so the icon follows the current execution state; the location string
   * is null.
   */
  override fun getPresentation(): ItemPresentation =
    JupyterStructureItemPresentation(title, null, getIcon(), level)

  override fun getChildren(): Array<TreeElement> = children.toTypedArray()

  override fun canNavigateToSource(): Boolean = true
}
