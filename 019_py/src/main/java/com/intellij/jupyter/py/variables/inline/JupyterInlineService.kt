/*
 * Keeps one JupyterInlinePainter per original notebook file in a project-level map and creates
 * each painter on first request. install and getInlineCallback both go through computeIfAbsent, so
 * callers for the same origin file share one painter. Each new painter is registered under the
 * project's notebook disposable, so its disposal follows that target rather than this service.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
class JupyterInlineService(private val project: Project) : Disposable {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterInlineService = project.service()

    fun getDisposableTarget(project: Project): Disposable = NotebookDisposable.forProject(project)

    fun install(editor: Editor, notebookFile: BackedNotebookVirtualFile) {
      // Editors without a project are ignored. The returned callback is discarded; the call only
      // ensures a painter exists.
      val project = editor.project ?: return
      getInstance(project).getInlineCallback(notebookFile)
    }
  }

  private var painters: ConcurrentHashMap<VirtualFile, JupyterInlinePainter> = ConcurrentHashMap()

  fun getInlineCallback(notebookFile: BackedNotebookVirtualFile): JupyterInlineCallback? {
    val originalFile = notebookFile.originFile
    // After project disposal no painter is created and callers get null.
    if (project.isDisposed) return null
    // Keyed by originFile, so two backed files with the same origin share a painter.
    return painters.computeIfAbsent(originalFile, {
      createPainter(notebookFile)
    })
  }

  fun updateEditor(notebookFile: BackedNotebookVirtualFile) {
    // Does nothing when no painter exists yet for that origin.
    painters[notebookFile.originFile]?.updateEditor()
  }

  override fun dispose() {
    // Only drops the map; the painters are disposed through their registration with the notebook
    // disposable.
    painters = ConcurrentHashMap()
  }

  private fun createPainter(notebookFile: BackedNotebookVirtualFile) =
    JupyterInlinePainter(project, notebookFile)
      .also { Disposer.register(getDisposableTarget(project), it) }
}
