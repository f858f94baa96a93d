/*
 * Starts a Python debug session for one Jupyter notebook cell. It opens a server socket and adds
 * an auto breakpoint to the cell if one is needed. It then opens a debugger tab whose starter
 * builds the console, a JupyterDebugProcessHandler and a JupyterDebugProcess, wires them together
 * and connects. The connection notifier runs the cell through JupyterDebugAction once the
 * connection is made. The companion holds a shared instance and a helper that wires the pydev
 * console to a Jupyter-specific execute handler.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.console.PyConsoleUtil
import com.jetbrains.python.console.PyDebugConsoleBuilder
import com.jetbrains.python.console.PythonDebugConsoleCommunication
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyDebugProcessWithConsole
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.debugger.PydevDebugConsoleExecuteActionHandler
import com.jetbrains.python.run.PythonCommandLineState
import java.lang.invoke.MethodHandles
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterDebugRunner : PyDebugRunner(), NotebookDebugRunner {

  /**
   * The server socket and the breakpoint are set up eagerly, before the tab opens. The rest of the
   * setup is deferred to the starter's start, which receives the created session.
   */
  @Throws(ExecutionException::class)
  override fun createDebugSession(project: Project,
                                  jupyterPsiCell: JupyterPsiCell,
                                  cellPointer: NotebookIntervalPointer,
                                  virtualFile: VirtualFile,
                                  connectionNotifier: DebugConnectionNotifier,
                                  afterCellExecuted: () -> Unit): XDebugSession {

    val serverSocket = PythonCommandLineState.createServerSocket()
    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)

    // The tab title is the notebook's file name without its extension (see getFileName).
    return XDebuggerManager.getInstance(project).startSessionAndShowTab(
      getFileName(jupyterPsiCell),
      JupyterCoreIcons.JupyterNotebook,
      null,
      false,
      object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          // The handler is bound to the session passed into start, so destroying the handler later
          // can reach this session's debug process.
          val consoleView = PyDebugConsoleBuilder(project, null).console
          val jupyterDebugProcessHandler = JupyterDebugProcessHandler(project, session)

          // The debug process receives the backend file obtained from takeBackend, not virtualFile
          // itself.
          val essentialFile = BackedNotebookVirtualFile.takeBackend(virtualFile)
          val debugProcess =
            JupyterDebugProcess(session, serverSocket!!, consoleView, jupyterDebugProcessHandler, jupyterPsiCell, cellPointer,
                                connectionNotifier, afterCellExecuted, essentialFile)

          // The console is attached to the handler before the debug process is wired in. The order
          // of the remaining steps is console wiring, then connect, then IPython marking.
          consoleView.attachToProcess(jupyterDebugProcessHandler)
          initDebugConsoleView(project, debugProcess, consoleView as PythonDebugLanguageConsoleView, jupyterDebugProcessHandler, session)

          // Connecting happens only after the console and its communication are set up.
          debugProcess.connect(jupyterPsiCell, cellPointer)

          PyConsoleUtil.markIPython(consoleView.pydevConsoleView.virtualFile)
          return debugProcess
        }
      })
  }

  /**
   * A new notifier is made on each call. After the debugger connects, it runs the cell in the
   * given session.
   */
  override fun getConnectionNotifier(): DebugConnectionNotifier {
    return object : DebugConnectionNotifier {
      override suspend fun executeAfterConnection(
        project: Project, jupyterCell: JupyterPsiCell, cellPointer: NotebookIntervalPointer, debugSession: XDebugSession,
      ) {
        JupyterDebugAction.executeCell(project, jupyterCell, cellPointer, debugSession)
      }
    }
  }

  companion object {

    /**
     * A single eager instance, created when the companion is initialised and returned by
     * getInstance.
     */
    private val instance = JupyterDebugRunner()

    fun getInstance(): JupyterDebugRunner = instance

    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    /**
     * Builds a PythonDebugConsoleCommunication for the pydev console view and installs it on that
     * view. It then wraps the communication in a JupyterConsoleExecuteActionHandler and passes
     * everything to initDebugConsole. T must be both an XDebugProcess and a
     * PyDebugProcessWithConsole.
     */
    fun <T> initDebugConsoleView(
      project: Project, debugProcess: T, console: PythonDebugLanguageConsoleView,
      processHandler: ProcessHandler?, session: XDebugSession,
    ): PythonDebugConsoleCommunication<T> where T : XDebugProcess?, T : PyDebugProcessWithConsole? {
      val consoleView = console.pydevConsoleView
      val consoleCommunication = PythonDebugConsoleCommunication(project, debugProcess, consoleView)
      // The communication is set on the view before the execute handler is built, and that handler
      // is given the same communication object.
      consoleView.setConsoleCommunication(consoleCommunication)
      val consoleExecuteActionHandler: PydevDebugConsoleExecuteActionHandler =
        JupyterConsoleExecuteActionHandler(console, processHandler, consoleCommunication, debugProcess)
      return initDebugConsole(consoleView, consoleExecuteActionHandler, debugProcess, processHandler, consoleCommunication, session)
    }

    @Nls
    private fun getFileName(cell: JupyterPsiCell): String {
      // If the cell has no containing file, an error is logged and the localised default session
      // name is used as the tab title instead.
      val containingFile = cell.containingFile
      return if (containingFile != null) {
        FileUtil.getNameWithoutExtension(containingFile.name)
      }
      else {
        LOG.error("Containing file for cell is null: $cell")
        JupyterBundle.message("Jupyter.debugger.session.default.file.name")
      }
    }
  }
}
