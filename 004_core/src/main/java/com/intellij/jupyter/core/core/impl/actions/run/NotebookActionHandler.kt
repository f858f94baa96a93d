/*
 * Base editor-action handler for notebook run actions. Subclasses supply doExecute and inherit a
 * caret check that enables them only inside a notebook editor that is not a Jupyter console view.
 * The companion check is used by the actions' update logic to disable running while the notebook
 * is under the debugger.
 */
package com.intellij.jupyter.core.core.impl.actions.run

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

open class NotebookActionHandler : EditorActionHandler() {

  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
    val virtualFile = dataContext?.getNotebookFile()?.file
    // Do not allow actions to be performed in "consoles.ipynb".
    if (virtualFile != null && JupyterConsoleUtil.isJupyterConsoleView(virtualFile)) return false

    // A null data context also reaches this line and yields false, as does any context that has no
    // notebook editor.
    val ne = dataContext?.notebookEditor
    return ne != null
  }

  companion object {
    fun isNotUnderDebugger(event: AnActionEvent): Boolean {
      // With no project or no notebook file there is nothing being debugged, so the check returns
      // true and leaves the action enabled.
      val project = event.project ?: return true
      val notebookFile = event.notebookFile ?: return true

      if (JupyterDebugger.isUnderDebugger(project, notebookFile)) {
        return false
      }

      return true
    }
  }
}
