/*
 * Runs a code string through a Python Jupyter variables command executor as a suspendable closure
 * that returns the executor's nullable string result. The call runs inside raw progress reporting
 * that shows a bundle message as its text.
 */
package com.intellij.jupyter.py.remote.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.variables.PythonJupyterVarsCommandExecutor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CoroutineScope

internal class PyJupyterRemoteVariablesExecuteCommandExecuteCommandClosure(
  private val commandExecutor: PythonJupyterVarsCommandExecutor,
  private val code: String,
  private val virtualFile: VirtualFile,
) : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? {
    // The block's value, the executor's result, is returned unchanged, so a null result passes
    // through as null.
    return reportRawProgress { reporter ->
      reporter.text(JupyterBundle.message("progress.unpack.pycharm.lib.on.server"))
      // The plain notebook file is wrapped with BackedNotebookVirtualFile.create before it reaches
      // the executor.
      commandExecutor.executeCommand(code, BackedNotebookVirtualFile.create(virtualFile))
    }
  }
}
