/*
 * Context-menu action for the Jupyter structure view that runs the notebook cells behind the
 * selected tree node. update shows the action only when the registry flag is on and the first
 * selected tree node wraps a JupyterStructureViewCellElement, and it labels the action as running
 * a single cell for code cells or a section otherwise. actionPerformed repeats that lookup,
 * collects the intervals to run, turns them into interval pointers, records the click point for
 * result balloons, and hands the work to a background closure.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.dnd.aware.DnDAwareTree
import com.intellij.ide.util.treeView.smartTree.TreeElementWrapper
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.notifier.JupyterCellRunUserNotifier
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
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
   * Read once when the action is created, so later changes to the flag do not reach an existing
   * instance.
   */
  private val enabledInRegistry = Registry.`is`("jupyter.new.structure.view")

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update and the tree lookup in it run on a background thread, not the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val structureCellElement = extractStructureViewElement(e) ?: return
    val editor = structureCellElement.model.editor ?: return
    // A code cell runs alone; any other cell type runs every interval the element reports as
    // related to it.
    val intervals = when (structureCellElement.interval.type) {
      NotebookCellLines.CellType.CODE -> listOf(structureCellElement.interval)
      else -> structureCellElement.collectAllRelatedIntervals()
    }
    // Pointers are created from the editor's factory and replace the raw intervals handed to the
    // background run.
    val intervalPointers = getCellPointers(editor, intervals)
    // Runs only for files that takeIfBacked accepts; for other files, or an editor without a
    // virtual file, nothing happens.
    val file = BackedNotebookVirtualFile.takeIfBacked(editor.virtualFile ?: return) ?: return
    // Stores where the click happened so run notifications can place their balloon near it;
    // skipped when the editor has no notifier.
    JupyterCellRunUserNotifier.get(editor)?.lastCellRunClickPoint = getBestBalloonPosition(e.dataContext)
    launchBackground(JupyterRunSectionActionActionPerformedClosure(project, file, intervalPointers))
  }

  private fun getCellPointers(
    editor: Editor,
    intervals: List<NotebookCellLines.Interval>,
  ): List<NotebookIntervalPointer> {
    val ptrFactory = NotebookIntervalPointerFactory.get(editor)
    return intervals.map {
      ptrFactory.create(it)
    }
  }

  private fun extractStructureViewElement(e: AnActionEvent): JupyterStructureViewCellElement? {
    val contextComponent = e.dataContext.getContextComponent()
    val tree = contextComponent as? DnDAwareTree ?: return null
    // Only the first selected path counts, even when several nodes are selected.
    val selected = tree.selectionModel.selectionPaths.firstOrNull() ?: return null
    // Any mismatch along the node, wrapper and element chain returns null, which hides the action
    // in update and makes actionPerformed do nothing.
    val model = (selected.lastPathComponent ?: return null) as? DefaultMutableTreeNode ?: return null
    val wrapper = model.userObject as? TreeElementWrapper ?: return null
    val value = wrapper.value as? JupyterStructureViewCellElement ?: return null
    return value
  }

  override fun update(e: AnActionEvent) {
    val structureCellElement = extractStructureViewElement(e)

    // The element is computed before the flag is checked, so the tree lookup runs even when the
    // feature is off.
    if (!enabledInRegistry || structureCellElement == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    e.presentation.setEnabledAndVisible(true)
    e.presentation.text = when (structureCellElement.interval.type) {
      NotebookCellLines.CellType.CODE -> JupyterBundle.message("action.JupyterRunSectionAction.runCell.text")
      else -> JupyterBundle.message("action.JupyterRunSectionAction.text")
    }
  }
}
