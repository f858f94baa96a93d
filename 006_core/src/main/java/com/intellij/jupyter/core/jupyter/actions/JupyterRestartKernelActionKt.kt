package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.launch

/**
 * Enables the event's presentation only when its notebook has a kernel runtime to restart, and
 * hands that answer to [onChecked].
 */
fun AnActionEvent.checkKernelAvailable(onChecked: ((Boolean) -> Unit)? = null) {
  val project = project
  val file = dataContext.getNotebookFile()
  // Needs both a project and a notebook file. Without a runtime there is no kernel to restart, so
  // the action is disabled.
  val available = project != null && file != null && JupyterRuntimeService.getInstance(project).getRuntime(file.file) != null
  presentation.isEnabled = available
  // Receives the same value the presentation got, including false.
  onChecked?.invoke(available)
}

/**
 * Restarts the kernel of the editor's notebook in the background, then launches
 * [postRestartActionData]'s action, if given.
 */
fun Editor.restartKernelAndLaunchAction(postRestartActionData: ActionLaunchData? = null) {
  // Returns quietly when the editor has no project or notebook file.
  val project = project ?: return
  val file = notebookFileOrNull ?: return
  // Launched in the project's notebook scope, so this call returns before the restart finishes.
  NotebookDisposable.forProject(project).launch(
    block = JupyterRestartKernelActionRestartKernelAndLaunchActionInlinedRestartKernelClosure1x1(file, project, this, postRestartActionData, this))
}
