/*
 * Adds a structure-view action that runs the notebook cell selected in the tree. update hides the
 * action unless a registry flag is on and the first selected node wraps a
 * JupyterStructureViewCellElement. It also sets the label to either running a cell or running a
 * section, depending on the cell type. actionPerformed extracts the element again and gathers the
 * intervals to run. It turns them into interval pointers for the editor, records where the click
 * happened and passes everything to JupyterRunner with the backed notebook file.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.dnd.aware.DnDAwareTree
import com.intellij.ide.util.treeView.smartTree.TreeElementWrapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.getBestBalloonPosition

import javax.swing.tree.DefaultMutableTreeNode

class JupyterRunSectionAction : AnAction() {
  /**
   * The flag is read once, when the action instance is created, so later changes to it do not
   * affect an existing instance.
   */
  private val enabledInRegistry = Registry.`is`("jupyter.new.structure.view")

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update, and with it the tree selection lookup, runs on a background thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val element = extractStructureViewElement(e) ?: return
    // If the structure model has no editor, nothing runs.
    val editor = element.model.editor ?: return
    val cellType = element.value.type
    // Code cells run on their own; other cells run together with their related intervals.
    val intervals = if (cellType == NotebookCellLines.CellType.CODE)
      listOf(element.value)
    else
      element.collectAllRelatedIntervals()
    // Each interval is mapped to a pointer in the same order, because JupyterRunner.runCells takes
    // pointers.
    val intervalPointers = getCellPointers(editor, intervals)
    val file = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile) ?: return
    val notifier = JupyterCellRunUserNotifier.get(editor)
    // The click point is recorded before the run starts, and only when the editor has a notifier.
    notifier?.setLastCellRunClickPoint(e.dataContext.getBestBalloonPosition())
    JupyterRunner.runCells(project, intervalPointers, editor, file)
  }

  private fun extractStructureViewElement(e: AnActionEvent): JupyterStructureViewCellElement? {
    val component = e.dataContext.getContextComponent()
    if (component !is DnDAwareTree) return null

    // Only the first selected path is used, so with several nodes selected the action applies to
    // the first one.
    val treePath = component.selectionModel.selectionPaths.firstOrNull() ?: return null
    val node = treePath.lastPathComponent ?: return null
    if (node !is DefaultMutableTreeNode) return null

    // Any node that does not wrap a cell element yields null, and update then hides the action.
    val userObject = node.userObject as? TreeElementWrapper ?: return null
    return userObject.value as? JupyterStructureViewCellElement
  }

  override fun update(e: AnActionEvent) {
    val element = extractStructureViewElement(e)
    // For example, with the flag off, a selected code cell still leaves the action hidden and
    // disabled.
    if (!enabledInRegistry || element == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(true)
    e.presentation.setText(if (element.value.type == NotebookCellLines.CellType.CODE) JupyterBundle.message("action.JupyterRunSectionAction.runCell.text") else JupyterBundle.message(
      "action.JupyterRunSectionAction.text"))
  }

  private fun getCellPointers(editor: Editor, intervals: List<NotebookCellLines.Interval>): List<NotebookIntervalPointer> {
    val ptrFactory = NotebookIntervalPointerFactory.get(editor)
    return intervals.map { ptrFactory.create(it) }
  }
}
