/*
 * Handles stopping a Jupyter cell debug session. When the process is destroyed or detached, it
 * interrupts the notebook's execution if that notebook is still being debugged, reports
 * termination, clears the debug state and prints a disconnect message. Any work beyond this
 * happens only when the session's debug process is a JupyterDebugProcess that has already run a
 * cell.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.jupyterBackedVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import java.io.OutputStream

class JupyterDebugProcessHandler(
    val project: Project,
    val session: XDebugSession,
) : ProcessHandler() {

  /**
   * The session is looked up from the last executed cell's backing notebook file, and that lookup
   * runs under a read action.
   */
  override fun destroyProcessImpl() {
    val debugProcess = session.debugProcess
    if (debugProcess is JupyterDebugProcess) {
      // If no cell has run yet, this returns before any termination is reported.
      val (jupyterPsiCell, _) = debugProcess.latestExecutedCell ?: return
      ApplicationManager.getApplication().runReadAction {
        val jupyterBackedVirtualFile = jupyterPsiCell.jupyterBackedVirtualFile ?: return@runReadAction
        val sessionPath = JupyterSessionPath(jupyterBackedVirtualFile)
        if (JupyterDebugSessionManager.getInstance(project).isSessionUnderDebug(sessionPath)) {
          // The interrupt runs in the background, so the read action does not wait on the kernel.
          // If the interrupt throws, the whole debug session is stopped.
          launchBackground {
            try {
              JupyterExecutionManager.getInstance(project, jupyterBackedVirtualFile).interruptExecution()
            }
            catch (e: Exception) {
              JupyterDebugProcess.LOG.warn(e.message)
              session.stop()
            }
          }
        }
        // Termination is reported with exit code 0, and the session manager is told the session
        // ended, whether or not an interrupt was launched.
        notifyProcessTerminated(0)
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      }
      debugProcess.printToConsole(JupyterBundle.message("debugger.disconnected") + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    }
  }

  /**
   * Detach does the same as destroy. Because detachIsDefault is false, destroy is the default way
   * to stop.
   */
  override fun detachProcessImpl(): Unit = destroyProcessImpl()
  override fun detachIsDefault(): Boolean = false

  /**
   * There is no input stream, so nothing can be written to the debuggee's stdin.
   */
  override fun getProcessInput(): OutputStream? = null

}
