package com.intellij.jupyter.core.jupyter.connections.session.ui.file.icon

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * Redraws the editor tabs of the given files, so their icons show whether a session runs for them.
 */
internal class JupyterRunningNotebookFileIconUpdaterSessionUpdatedClosure2(
  private val project: Project,
  private val files: List<VirtualFile>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The project may be disposed by the time this runs, and then the editor manager must not be
    // fetched.
    if (project.isDisposed) return
    val editorManager = FileEditorManagerEx.getInstanceEx(project)
    files.forEach { editorManager.updateFilePresentation(it) }
  }
}
