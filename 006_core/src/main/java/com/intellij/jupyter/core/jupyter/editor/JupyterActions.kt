/*
 * Extension helpers that pull the project, the event's file and related notebook objects out of an
 * action event or data context. Each returns null as soon as a needed piece is missing, so a
 * caller handles a single null result. Server configuration goes from file to module to provider,
 * and runtime settings come from the project's runtime service keyed by the file.
 * getJupyterVirtualFile first asks the data context's editor for a backed notebook file, then
 * falls back to the editors opened for the event's file.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getEditorEx
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerConfigurationProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.vfs.VirtualFile

fun DataContext.getVirtualFile(): VirtualFile? = getData(CommonDataKeys.VIRTUAL_FILE)

fun AnActionEvent.getJupyterRuntimeService(): JupyterRuntimeService? = project?.let { JupyterRuntimeService.getInstance(it) }

fun AnActionEvent.getVirtualFile(): VirtualFile? = dataContext.getVirtualFile()

fun AnActionEvent.getJupyterManagedServerConfiguration(): JupyterRuntimeManagedServerInfo? {
  val project = project ?: return null
  val virtualFile = getVirtualFile() ?: return null
  // A file that belongs to no module yields null before the provider is consulted.
  val module = ModuleUtilCore.findModuleForFile(virtualFile, project) ?: return null
  return JupyterManagedServerConfigurationProvider.getJupyterManagedServerConfiguration(module, virtualFile)
}

fun AnActionEvent.getJupyterNotebookRuntimeSettings(): JupyterNotebookRuntimeSettings? {
  val runtimeService = getJupyterRuntimeService()
  val virtualFile = getVirtualFile()
  // Both the service, which needs a project, and the event's file are required; if either is
  // missing the result is null.
  if (runtimeService != null && virtualFile != null) return runtimeService.getRuntime(virtualFile)
  return null
}

fun DataContext.getJupyterVirtualFile(): BackedNotebookVirtualFile? {
  return getEditorEx()?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
}

fun AnActionEvent.getJupyterVirtualFile(): BackedNotebookVirtualFile? {
  val result = dataContext.getJupyterVirtualFile()
  if (result != null) return result

  // Fall back to the editors opened for the event's file
  val project = project ?: return null
  val virtualFile = getVirtualFile() ?: return null
  // The sequence is lazy, so it stops at the first EditorEx of a TextEditor whose file
  // takeIfBacked accepts; a file with only non-text editors gives null.
  return FileEditorManager.getInstance(project).getAllEditors(virtualFile).asSequence()
    .filterIsInstance<TextEditor>().map { it.editor }.filterIsInstance<EditorEx>().mapNotNull { it.virtualFile }
    .firstNotNullOfOrNull { file -> BackedNotebookVirtualFile.takeIfBacked(file) }
}
