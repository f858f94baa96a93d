package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.SwingUtilities

/**
 * Escape in a cell's output console gives the focus back to the notebook editor that shows the
 * output, so the keyboard leaves the output the way it leaves a cell.
 */
internal class JupyterOutputConsoleDefocusOnEscapeAction(private val consoleEditor: EditorImpl) : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The console's own editor component sits inside the notebook editor's component; the first
    // editor component above the console is the notebook's.
    val notebookComponent = SwingUtilities.getAncestorOfClass(EditorComponentImpl::class.java, consoleEditor.component.parent) ?: return
    // Reached only when such an ancestor exists; a console outside a notebook editor keeps the
    // focus.
    notebookComponent.requestFocusInWindow()
  }
}
