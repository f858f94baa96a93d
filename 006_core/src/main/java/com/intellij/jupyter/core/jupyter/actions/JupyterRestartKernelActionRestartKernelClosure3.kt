/*
 * Wraps one notebook's kernel restart as a suspend function of a coroutine scope, so it can be
 * handed to a coroutine launcher with the project, file, editor and callback captured up front.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope

class JupyterRestartKernelActionRestartKernelClosure3(
  private val project: Project,
  private val jupyterVirtualFile: BackedNotebookVirtualFile,
  private val editor: Editor,
  private val postRestartCallback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The false argument makes the progress indicator non-cancellable.
    withBackgroundProgress(project, JupyterBundle.message("jupyter.restart.kernel.action.progress.title"), false) {
      restartKernelInBackground(project, jupyterVirtualFile, editor, postRestartCallback)
    }
  }
}
