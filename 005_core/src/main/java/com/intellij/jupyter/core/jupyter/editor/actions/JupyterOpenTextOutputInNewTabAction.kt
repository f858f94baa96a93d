/*
 * Opens the text output around the focused output editor as a standalone editor tab. It finds the
 * TextOutputComponentBase that is a Swing ancestor of the context editor component and asks it to
 * create a fresh console view. It then enables line numbers, folding outline and line markers on
 * that view. It removes the JupyterOutputConsoleViewPopupHandler instances, since the view no
 * longer lives inside a notebook. Finally it opens the view in a tab titled with the notebook file
 * name.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.contextComponent
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleViewPopupHandler
import com.intellij.jupyter.core.jupyter.editor.outputs.console.TextOutputComponentBase
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.impl.JComponentEditorProviderUtils
import com.intellij.openapi.project.DumbAwareAction

import javax.swing.SwingUtilities

internal class JupyterOpenTextOutputInNewTabAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // The action gives up silently if there is no project, no editor component, no notebook file
    // or no enclosing text output.
    val project = e.project ?: return
    val editor = e.contextComponent as? EditorComponentImpl ?: return
    val notebookFileName = e.notebookFile?.file?.name ?: return
    val textOutput = SwingUtilities.getAncestorOfClass(TextOutputComponentBase::class.java, editor) as? TextOutputComponentBase<*> ?: return
    // createComponent builds a new view instead of moving the existing one, so the output in the
    // notebook stays in place.
    val consoleView = textOutput.createComponent()
    consoleView.editor?.settings?.apply {
      isLineNumbersShown = true
      isFoldingOutlineShown = true
      isLineMarkerAreaShown = true
    }
    (consoleView.editor as? EditorImpl)?.let { editorImpl ->
      editorImpl.popupHandlers.filterIsInstance<JupyterOutputConsoleViewPopupHandler>().forEach(editorImpl::uninstallPopupHandler)
    }
    // The tab title comes from a bundle message that takes the notebook file name as its argument.
    JComponentEditorProviderUtils.openEditor(project, JupyterBundle.message("editor.tab.with.opened.output.name", notebookFileName), consoleView)
  }
}
