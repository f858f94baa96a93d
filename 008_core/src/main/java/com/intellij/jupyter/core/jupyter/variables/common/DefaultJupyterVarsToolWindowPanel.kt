/*
 * A fallback variables panel for notebooks without variable support: view initialization only
 * shows a localized message saying variables are unavailable, instead of any variables content.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.project.Project

class DefaultJupyterVarsToolWindowPanel(project: Project, notebookFile: BackedNotebookVirtualFile) : JupyterVarsToolWindowPanel(project,
                                                                                                                                notebookFile) {
  override fun initVariablesView() {
    showMessage(JupyterBundle.message("variables.unavailable.for.this.jupyter.notebook"))
  }
}
