/*
 * Runs the notebook cells behind the entry selected in the structure view tree. update shows the
 * action only when the registry flag is on and a selected node wraps a
 * JupyterStructureViewCellElement, and labels it by the cell type. actionPerformed takes that
 * element's editor, turns the intervals it collects into interval pointers and passes them to
 * JupyterRunner with the backed notebook file.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.dnd.aware.DnDAwareTree
import com.intellij.ide.util.treeView.smartTree.TreeElementWrapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterRunner
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Action that runs a jupyter section in the file such as a cell or section between headers.
 */
class JupyterRunSectionAction : AnAction() {

  /**
   * Read once when the action is created, so a later registry change takes effect only for a new
   * instance.
   */
  private val enabledInRegistry: Boolean = Registry.`is`("jupyter.new.structure.view")

  /**
   * update only reads the tree selection and the element, so it runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val element = extractStructureViewElement(e) ?: return
    val editor = element.model.editor ?: return
    val intervals = element.collectAllRelatedIntervals()
    val intervalPointers = getCellPointers(editor, intervals)
    // Editors whose virtual file is not a backed notebook file are skipped without running
    // anything.
    val file = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile) ?: return
    JupyterRunner.runCells(project, intervalPointers, editor, file)
    
  }

  /**
   * Only the first selected path is used, so with several nodes selected, only the first one's
   * cells run; any other node type yields null.
   */
  private fun extractStructureViewElement(e: AnActionEvent): JupyterStructureViewCellElement? {
    val tree = getContextComponent(e.dataContext) as? DnDAwareTree ?: return null
    val selected = tree.selectionModel.selectionPaths.firstOrNull()?.lastPathComponent ?: return null
    val element = (selected as? DefaultMutableTreeNode)?.userObject as? TreeElementWrapper ?: return null
    return element.value as? JupyterStructureViewCellElement ?: return null
  }

  override fun update(e: AnActionEvent) {
    val element = extractStructureViewElement(e)
    if (!enabledInRegistry || element == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(true)
    // A CODE cell gets the run-cell label; every other type, such as a header section, gets the
    // generic section label.
    e.presentation.text = when (element.value.type) {
      NotebookCellLines.CellType.CODE -> JupyterBundle.message("action.JupyterRunSectionAction.runCell.text")
      else -> JupyterBundle.message("action.JupyterRunSectionAction.text")
    }
  }

  /**
   * Maps each interval to one pointer, keeping the order in which the cells are passed to the
   * runner.
   */
  private fun getCellPointers(editor: Editor, intervals: List<NotebookCellLines.Interval>): List<NotebookIntervalPointer> {
    val ptrFactory = NotebookIntervalPointerFactory.get(editor)
    return intervals.map { ptrFactory.create(it) }
  }

}
