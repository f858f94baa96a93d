/*
 * Keeps, for each notebook kernel session, a snapshot of the Python global variables together with
 * the frame accessor that loaded them, so that completion and variable views can read runtime
 * values. Every lookup goes from file to session through JupyterRuntimeService, so a file with no
 * session yields null. createState loads the snapshot in a coroutine and publishes it on the
 * message bus, refreshEnv reloads it synchronously, and removeState drops it and publishes null. A
 * variables view can attach its debugger tree only to a state that already exists. The
 * modification tracker is bumped on create, refresh and dispose.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.variables.JupyterVarsFrameAccessor
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.state.PyRuntime
import com.jetbrains.python.debugger.state.PythonGlobalVariables
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import javax.swing.tree.TreeNode

open class JupyterRuntimeEnvService(private val project: Project) : PyRuntime, Disposable {
  /**
   * Entries are replaced as a whole, with a new JupyterEnvState or a copy, and are never changed
   * in place.
   */
  val environments = ConcurrentHashMap<JupyterNotebookSession, JupyterEnvState>()
  private val tracker = SimpleModificationTracker()

  /**
   * Callers can compare the counter with an earlier reading to learn that some session environment
   * may have changed.
   */
  fun getModificationTracker(): ModificationTracker {
    return tracker
  }

  open fun getXValueChildrenList(notebookVirtualFile: VirtualFile): XValueChildrenList? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    val state = environments[session]
    // This is null while no state exists for the session, for example before the coroutine in
    // createState has stored one.
    return state?.pythonVariablesState?.values
  }

  override fun getGlobalPythonVariables(virtualFile: VirtualFile, project: Project): List<TreeNode>? {
    val session = JupyterRuntimeService.getInstance(project).getSession(virtualFile) ?: return null
    val state = environments[session] ?: return null
    val tree = state.pythonVariablesState?.tree ?: return null
    // Create and refresh store a null tree, so this stays null until a variables view has attached
    // its tree.
    return tree.root?.children
  }

  override fun getFrameVariables(notebookVirtualFile: VirtualFile): XValueChildrenList? = getXValueChildrenList(notebookVirtualFile)

  override fun getFrameAccessor(notebookVirtualFile: VirtualFile): JupyterVarsFrameAccessor? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    return environments[session]?.frameAccessor
  }

  open fun createVariablesView(notebookVirtualFile: VirtualFile, stackFrame: PyStackFrame): XStandaloneVariablesView? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    val variableView = XStandaloneVariablesView(project, PyDebuggerEditorsProvider(), stackFrame)
    val tree = variableView.tree
    // When the session has no state yet, the tree is not recorded, but the view is still returned.
    setVariablesTree(session, tree)
    return variableView
  }

  open fun updateVariablesView(notebookVirtualFile: VirtualFile, variablesView: XStandaloneVariablesView) {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return
    val tree = variablesView.tree
    setVariablesTree(session, tree)
  }

  private fun setVariablesTree(session: JupyterNotebookSession, variablesTree: XDebuggerTree) {
    // computeIfPresent leaves the map unchanged when the session has no entry. Otherwise only the
    // tree is swapped, and the loaded values are kept.
    environments.computeIfPresent(session) { _: JupyterNotebookSession, envState: JupyterEnvState ->
      envState.copy(pythonVariablesState = PythonGlobalVariables(envState.pythonVariablesState.values, variablesTree))
    }
  }

  fun removeState(session: JupyterNotebookSession) {
    environments.remove(session)
    // Publishing null tells listeners that this notebook file no longer has an environment.
    project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC)
      .notebookSessionEnvironmentUpdated(session.virtualFile.file, null)
  }

  fun createState(notebookVirtualFile: BackedNotebookVirtualFile) {
    // In the unpaid version no state is ever stored, so every getter returns null.
    if (JupyterLicence.isUnpaidVersion()) {
      return
    }
    NotebookDisposable.forProject(project).launch {
      // The counter rises before loading starts, so it changes before the new values are stored.
      tracker.incModificationCount()
      val frameAccessor = JupyterVarsFrameAccessor(project, notebookVirtualFile)
      val values = frameAccessor.loadValuesState()
      // The session is looked up only after loading. If it is gone by then, the values are dropped
      // and nothing is published.
      val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return@launch
      environments[session] = JupyterEnvState(frameAccessor, PythonGlobalVariables(values, null))
      project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC)
        .notebookSessionEnvironmentUpdated(notebookVirtualFile.file, values)
    }
  }

  open fun refreshEnv(notebookVirtualFile: BackedNotebookVirtualFile) {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return
    // The load runs inside compute. A missing entry gets a new accessor, and the tree is reset to
    // null. Unlike createState, this path checks no licence and publishes no message.
    environments.compute(session) { _, envState ->
      tracker.incModificationCount()
      val frameAccessor = envState?.frameAccessor ?: JupyterVarsFrameAccessor(project, notebookVirtualFile)
      val values = frameAccessor.loadValuesState()
      JupyterEnvState(frameAccessor, PythonGlobalVariables(values, null))
    }
  }

  // Console files map back to the notebook they belong to; other files resolve to themselves
  fun resolveToOriginalNotebookFile(virtualFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile {
    val consoleRealVirtualFile = service<JupyterConsoleService>()
      .getOriginalNotebookFileByConsoleNotebookFile(virtualFile)
    return consoleRealVirtualFile ?: virtualFile
  }

  override fun dispose() {
    // All sessions are dropped at once, and no per-session null event is published, unlike
    // removeState.
    tracker.incModificationCount()
    environments.clear()
  }
}
