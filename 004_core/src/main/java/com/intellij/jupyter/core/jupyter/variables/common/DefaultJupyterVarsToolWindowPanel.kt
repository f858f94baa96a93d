/*
 * A fallback variables panel that never builds a variable tree. Both the first build and every
 * update show the same "variables unavailable" placeholder, which also keeps variablesView null.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.project.Project

class DefaultJupyterVarsToolWindowPanel(project: Project, notebookFile: BackedNotebookVirtualFile) : JupyterVarsToolWindowPanel(project, notebookFile) {
  override fun initVariablesView() {
    showMessage(JupyterBundle.message("variables.unavailable.for.this.jupyter.notebook"))
  }

  override fun updateVariablesView() {
    showMessage(JupyterBundle.message("variables.unavailable.for.this.jupyter.notebook"))
  }
}
