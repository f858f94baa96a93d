/*
 * Finds the kernel session for an editor's notebook through the project's JupyterRuntimeService,
 * and returns null when the editor has no project or no notebook file.
 */
@file:JvmName("JupyterEditorSessionToolsKt")

package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

fun Editor.getKernelSession(): JupyterNotebookSession? {
  val project: Project = project ?: return null
  val virtualFile = this.notebookFileOrNull ?: return null
  return JupyterRuntimeService.getInstance(project).getSession(virtualFile)
}
