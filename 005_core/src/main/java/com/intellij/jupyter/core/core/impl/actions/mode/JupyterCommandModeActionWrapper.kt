/*
 * Wraps another registered action so that it can run only while notebook command mode is active in
 * an editor showing a Jupyter file, and forwards execution to it unchanged. The wrapper's text and
 * description come from bundle messages built around the wrapped action's template text and
 * description. Each stays null when that source value is null or empty.
 */
package com.intellij.jupyter.core.core.impl.actions.mode

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getEditorEx
import com.intellij.jupyter.core.jupyter.helper.isCommandModeActionActive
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

/**
 * Delegates to the wrapped action, enabled only in command mode of a Jupyter file editor.
 */
abstract class JupyterCommandModeActionWrapper(private val action: AnAction) : DumbAwareAction(
  action.templatePresentation.text?.takeIf { it.isNotEmpty() }?.let { JupyterBundle.message("Jupyter.action.command.mode.text", it) },
  action.templatePresentation.description?.takeIf { it.isNotEmpty() }?.let { JupyterBundle.message("Jupyter.action.command.mode.description", it) },
  null),
  JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  // Finds the target under its class's simple name, so that class must be registered with an id
  // equal to its simple name.
  constructor(cls: KClass<out AnAction>) : this(ActionManager.getInstance().getAction(cls.java.simpleName))

  // Update runs on a background thread, so the checks below must not rely on the UI thread.
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Disabling first means every early return below leaves the action disabled.
    e.presentation.setEnabled(false)
    if (!e.dataContext.isCommandModeActionActive()) return
    val editor = e.getEditorEx() ?: return
    // The PSI lookup needs a project. With no project or no PSI file for the document, the action
    // stays disabled.
    val psi = e.project?.let { editor.document.let { document -> PsiDocumentManager.getInstance(it).getPsiFile(document) } } ?: return
    // A PSI file of any other type, such as a plain Python file, keeps the action disabled.
    e.presentation.setEnabled(psi is JupyterFile)
  }

  // The wrapped action receives the wrapper's own event. Its own update is not called here, so
  // only the command-mode check above gates it.
  override fun actionPerformed(e: AnActionEvent) {
    action.actionPerformed(e)
  }
}
