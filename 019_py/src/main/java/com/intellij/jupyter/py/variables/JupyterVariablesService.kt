/*
 * Keeps inline variable values in Python notebook editors in step with the kernel's runtime state.
 * Runtime-environment events, finished executions and new sessions all lead to updateInlineValues.
 * It builds a stack frame from the runtime environment's frame accessor and keeps one variables
 * view per notebook. It then refreshes that view and passes the variable list to the notebook's
 * inline callback. Deleting a session instead removes the runtime state and sends an empty list.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.completion.JupyterRuntimeProcessListener
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo

@Service(Service.Level.PROJECT)
internal class JupyterVariablesService(private val project: Project) : JupyterRuntimeProcessListener, Disposable.Default {

  /**
   * Each cached view is registered as a Disposer child of this service, so it is disposed together
   * with the service.
   */
  private val variablesViews = mutableMapOf<BackedNotebookVirtualFile, XStandaloneVariablesView>()

  init {
    // The connection is tied to this service, so the subscription ends when the service is
    // disposed.
    project.messageBus.connect(this).subscribe(JupyterRuntimeProcessListener.TOPIC, this)
  }

  companion object {
    fun getInstance(project: Project): JupyterVariablesService = project.service()
  }

  private val runtimeEnvService: JupyterRuntimeEnvService
    get() = project.service()

  private val inlineService: JupyterInlineService
    get() = JupyterInlineService.getInstance(project)

  override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
    // The work runs later on the event dispatch thread, and the passed values are ignored because
    // updateInlineValues reads them again from the runtime environment.
    ApplicationManager.getApplication().invokeLater {
      val notebookFile = BackedNotebookVirtualFile.takeBackend(virtualFile)
      // proceed only for python
      if (notebookFile.notebookOrNull?.language != JupyterPyDialect) return@invokeLater

      updateInlineValues(notebookFile)
    }
  }

  fun createAndCallInlineCallback(notebookFile: BackedNotebookVirtualFile) {
    // Nothing happens when the notebook has no inline callback or the runtime environment returns
    // no variable list.
    val frameVarsCallback = inlineService.getInlineCallback(notebookFile) ?: return
    val values = getVariablesList(notebookFile) ?: return
    PythonVariablesUtil.callJupyterInlineCallback(project, notebookFile, values, frameVarsCallback)
  }

  fun clearInlineValues(notebookFile: BackedNotebookVirtualFile) {
    val inlineCallback = inlineService.getInlineCallback(notebookFile) ?: return

    // PSI access needs a read action, and a file whose PSI is not a ScopeOwner is skipped.
    val scopeOwner = ReadAction.compute<ScopeOwner?, RuntimeException> {
      PythonVariablesUtil.getPythonJupyterPsiFile(project, notebookFile.originFile) as? ScopeOwner
    } ?: return

    inlineCallback.frameChanged(XValueChildrenList.EMPTY, scopeOwner)
  }

  fun getStackFrameAndAccessor(notebookFile: BackedNotebookVirtualFile): Pair<PyStackFrame, JupyterVarsFrameAccessor>? {
    val frameAccessor = runtimeEnvService.getFrameAccessor(notebookFile.file) ?: return null
    // The frame is built with empty frame info and returned together with its accessor.
    val starkFrame = PyStackFrame(project, frameAccessor, PyStackFrameInfo("", "", "", null), null)
    return starkFrame to frameAccessor
  }

  fun getVariablesList(notebookFile: BackedNotebookVirtualFile): XValueChildrenList? {
    return runtimeEnvService.getXValueChildrenList(notebookFile.file)
  }

  fun createVariablesView(notebookFile: BackedNotebookVirtualFile, stackFrame: PyStackFrame): XStandaloneVariablesView? {
    return runtimeEnvService.createVariablesView(notebookFile.file, stackFrame)
  }

  fun updateVariablesView(notebookFile: BackedNotebookVirtualFile, variablesView: XStandaloneVariablesView) {
    runtimeEnvService.updateVariablesView(notebookFile.file, variablesView)
  }

  fun refreshEnv(notebookFile: BackedNotebookVirtualFile) {
    runtimeEnvService.refreshEnv(notebookFile)
  }

  fun onExecutionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
    updateInlineValues(notebookVirtualFile)
  }

  fun onSessionCreated(session: JupyterNotebookSession) {
    updateInlineValues(session.virtualFile)
  }

  fun onSessionDeleted(session: JupyterNotebookSession) {
    // Runtime state is removed before inline values are cleared for the session's file.
    runtimeEnvService.removeState(session)
    clearInlineValues(session.virtualFile)
  }

  private fun updateInlineValues(notebookFile: BackedNotebookVirtualFile) {
    val (stackFrame, _) = getStackFrameAndAccessor(notebookFile) ?: return

    // getOrPut is inline, so the return in the lambda exits updateInlineValues. If no view is
    // created, nothing is cached and a later update tries again.
    val variablesView = variablesViews.getOrPut(notebookFile) {
      createVariablesView(notebookFile, stackFrame)?.also {
        Disposer.register(this, it)
      } ?: return
    }
    // The view is refreshed before the inline callback receives the variable list.
    updateVariablesView(notebookFile, variablesView)
    createAndCallInlineCallback(notebookFile)
  }
}
