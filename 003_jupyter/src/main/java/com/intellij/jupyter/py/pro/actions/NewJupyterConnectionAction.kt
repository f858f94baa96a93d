/*
 * An action that opens the Jupyter connection settings with a new configured connection being
 * added, shown only for top-level items of a project tree.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.jupyter.py.connections.JupyterConnectionSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.DumbAwareAction

internal class NewJupyterConnectionAction() : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { project ->
      JupyterConnectionSettings.openAndAddNewConfigured(project)
    }
  }

  override fun update(e: AnActionEvent) {
    val currentNode = e.getData(PlatformCoreDataKeys.SELECTED_ITEMS)?.firstOrNull() as? AbstractTreeNode<*>
    // Visible with no selection, with a selected item that is not a tree node, with a root node,
    // or with a node directly under the project node; hidden for deeper nodes.
    e.presentation.setEnabledAndVisible(currentNode?.parent == null || currentNode.parent is ProjectViewProjectNode)
  }

  /**
   * The update reads only event data, so it runs on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
