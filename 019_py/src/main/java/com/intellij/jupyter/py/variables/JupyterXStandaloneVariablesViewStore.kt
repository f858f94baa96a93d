/*
 * Keeps one variables view per backed notebook file in a project, built on first request from the
 * frame accessor that the runtime env service gives for that notebook. getOrCreate returns the
 * cached view or builds one around a Python stack frame with empty frame info, registers it under
 * this store and caches it. Disposing the store disposes every cached view and empties the map.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
internal class JupyterXStandaloneVariablesViewStore(private val project: Project) : Disposable {
  companion object {
    fun getInstance(project: Project): JupyterXStandaloneVariablesViewStore =
      project.service<JupyterXStandaloneVariablesViewStore>()

    /**
     * Returns null when the service has no frame accessor for nb.file; a non-null accessor must be
     * a PyFrameAccessor or the cast throws.
     */
    fun createXStandaloneVariablesView(project: Project, nb: BackedNotebookVirtualFile): XStandaloneVariablesView? {
      val frameAccessor = project.service<JupyterRuntimeEnvService>().getFrameAccessor(nb.file)
      if (frameAccessor == null) return null
      val frame = PyStackFrame(project, frameAccessor as PyFrameAccessor, PyStackFrameInfo("", "", "", null), null)
      return XStandaloneVariablesView(project, PyDebuggerEditorsProvider() as XDebuggerEditorsProvider, frame as XStackFrame)
    }
  }

  private val views = ConcurrentHashMap<BackedNotebookVirtualFile, XStandaloneVariablesView>()

  /**
   * A null result is not cached, so a later call tries creation again.
   */
  fun getOrCreate(nb: BackedNotebookVirtualFile): XStandaloneVariablesView? {
    val view = views[nb]
    if (view != null) return view

    return createXStandaloneVariablesView(project, nb)?.also {
      // Registering under the store ties the view's lifetime to this project service.
      Disposer.register(this, it)

      views[nb] = it
    }
  }

  override fun dispose() {
    views.values.forEach { Disposer.dispose(it) }

    views.clear()
  }
}
