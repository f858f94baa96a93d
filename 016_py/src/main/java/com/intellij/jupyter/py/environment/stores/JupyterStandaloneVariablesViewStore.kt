/*
 * Keeps one variables view per backed notebook file for the project and refreshes those views on
 * the UI thread. A view can only be built once JupyterEnvironmentStore holds a frame accessor for
 * the real notebook file, so an environment has to be stored before getOrCreateVariablesView
 * returns non-null. Each view removes itself from the map when it is disposed. That happens with
 * its notebook's disposable, with the project, or when this service is disposed.
 */
package com.intellij.jupyter.py.environment.stores

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.py.environment.JupyterStandaloneVariablesView
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class JupyterStandaloneVariablesViewStore(val project: Project) : Disposable {

  private val environmentStore = JupyterEnvironmentStore.getInstance(project)
  private val notebookViewStore = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterStandaloneVariablesView>()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterStandaloneVariablesViewStore {
      return project.service<JupyterStandaloneVariablesViewStore>()
    }
  }

  /**
   * Returns the cached view, or else builds and caches one. It returns null when no frame accessor
   * exists yet; nothing is cached then, so a later call tries again.
   */
  fun getOrCreateVariablesView(backedNotebookVirtualFile: BackedNotebookVirtualFile): JupyterStandaloneVariablesView? {
    val existingVariablesView = notebookViewStore[backedNotebookVirtualFile]
    if (existingVariablesView != null) {
      return existingVariablesView
    }
    // Ties the view's lifetime to the notebook file when it has a disposable, and otherwise to the
    // project.
    val parentDisposable = backedNotebookVirtualFile.fileDisposable ?: project
    val variablesView = createStandaloneVariablesViewForNotebook(project, backedNotebookVirtualFile, parentDisposable) ?: return null
    notebookViewStore[backedNotebookVirtualFile] = variablesView
    // The two-argument remove deletes the entry only while it still maps to this view, so a newer
    // view under the same key is kept.
    Disposer.register(variablesView) { notebookViewStore.remove(backedNotebookVirtualFile, variablesView) }
    return variablesView
  }

  /**
   * Runs on the EDT and may create the notebook's own view; the linked notebook's view is only
   * refreshed if it already exists.
   */
  fun updateVariablesView(backedNotebookVirtualFile: BackedNotebookVirtualFile) {
    launchEdt {
      val backedNotebookVariablesView = getOrCreateVariablesView(backedNotebookVirtualFile) ?: return@launchEdt
      backedNotebookVariablesView.updateVariableView()

      val linkedVariableView = findLinkedVariablesView(backedNotebookVirtualFile)
      linkedVariableView?.updateVariableView()
    }
  }

  private fun createStandaloneVariablesViewForNotebook(
    project: Project,
    backedNotebookVirtualFile: BackedNotebookVirtualFile,
    parentDisposable: Disposable,
  ): JupyterStandaloneVariablesView? {
    val realNotebookFile = JupyterConsoleService.resolveRealNotebook(backedNotebookVirtualFile)
    val notebookVirtualFile = realNotebookFile.file

    // The environment store is queried with the real notebook's file, and no stored accessor for
    // that file means no view.
    val frameAccessor: PyFrameAccessor = environmentStore.getFrameAccessor(notebookVirtualFile) ?: return null
    // The stack frame carries empty names and no extra info; it serves to hand the frame accessor
    // to the view.
    val stackFrame = PyStackFrame(project, frameAccessor, PyStackFrameInfo("", "", "", null), null)
    return JupyterStandaloneVariablesView(project, PyDebuggerEditorsProvider(), stackFrame, parentDisposable)
  }

  private fun findLinkedVariablesView(backedNotebookVirtualFile: BackedNotebookVirtualFile): JupyterStandaloneVariablesView? {
    val linkedNotebookFile = JupyterConsoleService.findLinkedNotebook(backedNotebookVirtualFile) ?: return null
    return notebookViewStore[linkedNotebookFile]
  }

  override fun dispose() {
    // Disposing a view also runs its removal callback, and clear drops anything left over.
    notebookViewStore.values.forEach(Disposer::dispose)
    notebookViewStore.clear()
  }
}
