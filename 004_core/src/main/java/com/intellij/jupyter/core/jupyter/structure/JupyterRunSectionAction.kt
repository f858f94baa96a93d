/*
 * Runs notebook cells from the structure view tree. Both update and actionPerformed read the first
 * selected tree node, unwrap it to a JupyterStructureViewCellElement, and act only when one is
 * found. A code cell runs alone, while any other cell type runs with the intervals its element
 * collects as related. The chosen intervals become pointers from the editor's
 * NotebookIntervalPointerFactory and go to the JupyterExecutionManager of the backing notebook
 * file.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.dnd.aware.DnDAwareTree
import com.intellij.ide.util.treeView.smartTree.TreeElementWrapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getContextComponent
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import javax.swing.tree.DefaultMutableTreeNode

class JupyterRunSectionAction : AnAction() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Each early return makes the action a silent no-op; nothing is shown when the selection,
    // editor or backing file is missing.
    val element = extractStructureViewElement(e) ?: return
    val editor = element.model.editor ?: return
    val intervals = when (element.interval.type) {
      CellType.CODE -> listOf(element.interval)
      else -> element.collectAllRelatedIntervals()
    }
    val intervalPointers = getCellPointers(editor, intervals)
    val virtualFile = editor.virtualFile ?: return
    val file = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return
    launchBackground {
      JupyterExecutionManager.getInstance(project, file).runCells(intervalPointers)
    }
  }

  private fun extractStructureViewElement(e: AnActionEvent): JupyterStructureViewCellElement? {
    val dataContext = e.dataContext
    // Works only when the context component is a DnDAwareTree; any other component yields null,
    // which also hides the action in update.
    val contextComponent = dataContext.getContextComponent() as? DnDAwareTree ?: return null
    val firstNode = contextComponent.selectionModel.selectionPaths.firstOrNull() ?: return null
    val lastComponent = firstNode.lastPathComponent ?: return null
    val defaultMutableNode = lastComponent as? DefaultMutableTreeNode ?: return null
    val userObject = defaultMutableNode.userObject as? TreeElementWrapper ?: return null
    return userObject.value as? JupyterStructureViewCellElement
  }

  /**
   * Read once when the action instance is created, so later registry changes are not seen by
   * update.
   */
  private val enabledInRegistry = Registry.`is`("jupyter.new.structure.view")

  override fun update(e: AnActionEvent) {
    val element = extractStructureViewElement(e)
    if (!enabledInRegistry || element == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isEnabledAndVisible = true
    // The label uses the single-cell text for code cells and the section text for every other
    // type, matching the choice in actionPerformed.
    e.presentation.text = when (element.interval.type) {
      CellType.CODE -> JupyterBundle.message("action.JupyterRunSectionAction.runCell.text")
      else -> JupyterBundle.message("action.JupyterRunSectionAction.text")
    }
  }

  private fun getCellPointers(
    editor: Editor,
    intervals: List<NotebookCellLines.Interval>,
  ): List<NotebookIntervalPointer> {
    val ptrFactory = NotebookIntervalPointerFactory.get(editor)
    return intervals.map { ptrFactory.create(it) }
  }
}
