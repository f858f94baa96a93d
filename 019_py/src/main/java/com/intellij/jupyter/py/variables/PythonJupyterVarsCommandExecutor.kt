/*
 * A project-level service that passes a command string to the shared Jupyter command executor for
 * a Python notebook and returns the output as text.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCommandExecutor
import com.intellij.jupyter.py.editor.isPythonNotebook
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class PythonJupyterVarsCommandExecutor(private val project: Project) {
  companion object {
    fun getInstance(project: Project): PythonJupyterVarsCommandExecutor = project.getService(PythonJupyterVarsCommandExecutor::class.java)
  }

  /**
   * Executes [command] for the notebook and returns its result
   */
  fun executeCommand(command: String,
                     notebookVirtualFile: BackedNotebookVirtualFile,
                     outputType: CommandOutputType = CommandOutputType.STREAM): String {
    // An empty command returns an empty result without reaching the shared executor.
    if (command.isEmpty()) return ""
    // The notebook check runs inside a read action. A non-Python notebook also returns an empty
    // string, so callers cannot tell it apart from a command that produced no output.
    if (!ReadAction.compute<Boolean, RuntimeException> { isPythonNotebook(notebookVirtualFile) }) return ""
    return JupyterVarsCommandExecutor.getInstance(project).executeCommands(command, notebookVirtualFile, outputType)
  }
}
