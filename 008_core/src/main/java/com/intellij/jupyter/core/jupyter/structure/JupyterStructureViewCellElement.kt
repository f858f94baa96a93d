/*
 * Models one notebook cell as a node in the structure tree, holding its child nodes, any extra
 * cell intervals it stands for, and an execution state that sets its icon. The mark calls set a
 * state on this node and pass it up through the parents. Each ancestor takes the new state only if
 * shouldUpdateState allows it, so states only move toward more severe values. Each time the
 * presentation is requested, the icon is rebuilt from the effective state of this node and its
 * whole subtree. Navigation finds the PSI cell by the interval's ordinal in the model's editor and
 * runs inside the selection manager's navigation flag.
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
import com.intellij.util.ui.EmptyIcon

import javax.swing.Icon

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

class JupyterStructureViewCellElement(private val cell: NotebookCellLines.Interval,
                                      private val title: String,
                                      val level: Int,
                                      val parent: JupyterStructureViewCellElement? = null,
                                      val model: JupyterStructureViewModel) : StructureViewTreeElement {

  /**
   * addChild accepts any TreeElement, but only JupyterStructureViewCellElement children add
   * intervals or execution states.
   */
  private val children = mutableListOf<TreeElement>()
  private var executionState = JupyterStructureElementState.NOT_RUNNING
  /**
   * Holds intervals other than the node's own cell; collectAllRelatedIntervals starts from this
   * list, so `cell` itself is never in its result.
   */
  private val associatedIntervals = mutableListOf<NotebookCellLines.Interval>()

  fun addChild(child: TreeElement) = children.add(child)

  fun associateInterval(interval: NotebookCellLines.Interval) = associatedIntervals.add(interval)

  /**
   * Walks the subtree depth-first. For example, a node with one associated interval and a child
   * holding two gives three intervals, with this node's first.
   */
  fun collectAllRelatedIntervals(): List<NotebookCellLines.Interval> {
    val result = associatedIntervals.toMutableList()
    children.forEach {
      if (it is JupyterStructureViewCellElement) {
        result.addAll(it.collectAllRelatedIntervals())
      }
    }
    return result
  }

  /**
   * Sets this node's state unconditionally, even over ERROR; each ancestor still applies its own
   * transition rule.
   */
  fun markAsExecuting() {
    executionState = JupyterStructureElementState.RUNNING
    parent?.propagateState(JupyterStructureElementState.RUNNING)
  }

  /**
   * Acts only from NOT_RUNNING, so a node that is running or has failed is never turned back to
   * queued.
   */
  fun markAsQueued() {
    if (executionState == JupyterStructureElementState.NOT_RUNNING) {
      executionState = JupyterStructureElementState.QUEUED
      parent?.propagateState(JupyterStructureElementState.QUEUED)
    }
  }

  fun markAsError() {
    executionState = JupyterStructureElementState.ERROR
    parent?.propagateState(JupyterStructureElementState.ERROR)
  }

  /**
   * Stops climbing at the first ancestor that refuses, so the ancestors above it keep their
   * current state.
   */
  private fun propagateState(state: JupyterStructureElementState) {
    if (shouldUpdateState(state)) {
      executionState = state
      parent?.propagateState(state)
    }
  }

  /**
   * Orders the states NOT_RUNNING < QUEUED < RUNNING < ERROR and allows only upward moves, so
   * ERROR is final for an ancestor. For example, a RUNNING parent that gets QUEUED stays RUNNING.
   */
  private fun shouldUpdateState(newState: JupyterStructureElementState): Boolean {
    return when (executionState) {
      JupyterStructureElementState.NOT_RUNNING ->
        true
      JupyterStructureElementState.QUEUED ->
        newState == JupyterStructureElementState.RUNNING || newState == JupyterStructureElementState.ERROR
      JupyterStructureElementState.RUNNING ->
        newState == JupyterStructureElementState.ERROR
      JupyterStructureElementState.ERROR ->
        false
    }
  }

  // Effective state: the most severe of this element's own state and its children's states.
  private fun getExecutionState(): JupyterStructureElementState {
    if (executionState == JupyterStructureElementState.ERROR || executionState == JupyterStructureElementState.RUNNING) {
      return executionState
    }
    // Recurses through the full subtree on every call, which happens on every icon request.
    val childrenStates = children.mapNotNull { (it as? JupyterStructureViewCellElement)?.getExecutionState() }
    // Checks from most severe to least. For example, own state QUEUED with one child in ERROR
    // yields ERROR.
    return listOf(JupyterStructureElementState.ERROR, JupyterStructureElementState.RUNNING, JupyterStructureElementState.QUEUED).firstOrNull {
      executionState == it || childrenStates.any { state -> state == it }
    } ?: JupyterStructureElementState.NOT_RUNNING
  }

  private fun getIcon(): Icon {
    return when (getExecutionState()) {
      JupyterStructureElementState.NOT_RUNNING -> getCellTypeIcon()
      JupyterStructureElementState.QUEUED -> AllIcons.General.History
      JupyterStructureElementState.RUNNING -> AllIcons.RunConfigurations.TestState.Run_run
      JupyterStructureElementState.ERROR -> JupyterCoreIcons.ResultIncorrect
    }
  }

  private fun getCellTypeIcon(): Icon {
    // Cell types other than markdown and code get a blank 16×16 icon.
    return when (cell.type.toJupyterCellType()) {
      JupyterCellType.MARKDOWN -> JupyterCoreIcons.MarkdownCell
      JupyterCellType.CODE -> JupyterCoreIcons.CodeCell
      else -> EmptyIcon.create(16, 16)
    }
  }

  override fun navigate(requestFocus: Boolean) {
    // With no selection manager the call does nothing.
    model.selectionManager?.let { manager ->
      manager.withNavigationFlag {
        // A missing or invalid PSI cell makes navigation a no-op.
        getRespectivePsiCell()?.takeIf { it.isValid }?.navigate(requestFocus)
      }
    }
  }

  private fun getRespectivePsiCell(): JupyterPsiCellImpl? {
    val editor = model.editor ?: return null
    // Looks the cell up by the ordinal stored in the interval when this node was built.
    val psiCell = JupyterHelper.getPsiCell(editor, cell.ordinal)
    return psiCell as? JupyterPsiCellImpl
  }

  override fun getChildren(): Array<TreeElement> = children.toTypedArray()

  override fun getPresentation(): ItemPresentation = JupyterStructureItemPresentation(title, null, getIcon(), level)

  override fun canNavigate(): Boolean = true

  override fun canNavigateToSource(): Boolean = true

  override fun getValue(): NotebookCellLines.Interval = cell
}
