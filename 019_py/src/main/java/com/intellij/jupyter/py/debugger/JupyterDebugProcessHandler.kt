/*
 * Process handler for a Jupyter debug session whose stop path starts from the debug process's
 * latest executed cell. It resolves the cell's backing file and interrupts the kernel if that
 * notebook session is under debug. It then reports termination with exit code 0, marks debugging
 * finished for the session, and prints a disconnect message to the debug console. Detaching runs
 * the same path, and no process input stream is offered.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import java.io.OutputStream

class JupyterDebugProcessHandler(val project: Project, val session: XDebugSession) : ProcessHandler() {

  /**
   * When the session's process is not a JupyterDebugProcess or no cell has been recorded, nothing
   * happens here, and no termination is notified.
   */
  override fun destroyProcessImpl() {
    (session.debugProcess as? JupyterDebugProcess)?.latestExecutedCell?.let { sessionData ->
      val psiCell = sessionData.first

      ApplicationManager.getApplication().runReadAction {
        // With no backing virtual file, the read action returns early and skips the interrupt, the
        // termination notice and the session cleanup, but the disconnect message is still printed.
        val file = psiCell.getJupyterBackedVirtualFile() ?: return@runReadAction

        val sessionPath = JupyterSessionPath(file)
        val debugSessionManager = JupyterDebugSessionManager.getInstance(project)

        if (debugSessionManager.isSessionUnderDebug(sessionPath)) {
          try {
            JupyterExecutionInterruptService.getInstance(project).interruptJupyterKernel(file)
          }
          catch (e: Exception) {
            JupyterDebugProcess.LOG.warn(e.message)
            session.stop()
          }
        }

        notifyProcessTerminated(0)
        JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)
      }

      (session.debugProcess as? JupyterDebugProcess)?.printToConsole(JupyterBundle.message("debugger.disconnected") + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    }
  }

  override fun detachProcessImpl() = destroyProcessImpl()
  /**
   * False means stopping this handler destroys it rather than detaching it.
   */
  override fun detachIsDefault(): Boolean = false

  override fun getProcessInput(): OutputStream? = null
}
