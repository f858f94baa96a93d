/*
 * A base action that exposes another registered action as a command-mode variant for Jupyter
 * editors. Its text and description are the wrapped action's texts wrapped in bundle messages, or
 * null when those texts are null or empty. update runs on a background thread and enables the
 * action only in command mode, with an editor and a project, when the document's PSI file is a
 * JupyterFile. actionPerformed hands the event unchanged to the wrapped action.
 */
package com.intellij.jupyter.core.editor.actions.command.mode

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getEditorEx
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile
import kotlin.reflect.KClass

abstract class JupyterCommandModeActionWrapper(
  private val action: AnAction
) : DumbAwareAction(
  action.templatePresentation.text?.takeIf { it.isNotEmpty() }?.let { JupyterBundle.message("Jupyter.action.command.mode.text", it) },
  action.templatePresentation.description?.takeIf { it.isNotEmpty() }?.let { JupyterBundle.message("Jupyter.action.command.mode.description", it) },
  null
), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {

  // The class's simple name is used as the action ID, so the wrapped action must be registered
  // under exactly that name.
  constructor(cls: KClass<out AnAction>) : this(ActionManager.getInstance().getAction(cls.java.simpleName))

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    // Starting disabled means every early return below leaves the action disabled.
    event.presentation.isEnabled = false

    if (!event.isCommandModeActionActive()) return

    val editor = event.getEditorEx() ?: return
    val project = event.project ?: return
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
    event.presentation.isEnabled = psiFile is JupyterFile
  }

  override fun actionPerformed(event: AnActionEvent) {
    action.actionPerformed(event)
  }
}
