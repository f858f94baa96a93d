/*
 * Starts a debug session for a single notebook cell on top of the Python debug runner.
 * createDebugSession opens a server socket and adds an automatic breakpoint to the cell if needed.
 * It then starts a debugger tab whose starter builds a Python debug console, a
 * JupyterDebugProcessHandler and a JupyterDebugProcess, wires them together and connects the
 * process to the cell. The connection notifier runs the cell in the background once the debugger
 * connects. The companion holds one shared runner and the console wiring helper.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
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
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.run.PythonCommandLineState
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.lang.invoke.MethodHandles

class JupyterDebugRunner : PyDebugRunner(), NotebookDebugRunner {

  @Throws(ExecutionException::class)
  override fun createDebugSession(
    project: Project,
    jupyterPsiCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    virtualFile: VirtualFile,
    connectionNotifier: DebugConnectionNotifier,
    output: OutputConsumer?,
    afterCellExecuted: () -> Unit
  ): XDebugSession {

    // The socket is created before the session starts so that the starter closure below can hand
    // it to the debug process.
    val serverSocket = PythonCommandLineState.createServerSocket()

    JupyterAutoBreakpointHelper.addBreakpointToCellIfNeeded(cellPointer, project, virtualFile)

    // The tab title is the notebook file name without extension, and the process returned by the
    // starter becomes the session's debug process.
    val session = XDebuggerManager.getInstance(project)
      .startSessionAndShowTab(getFileName(jupyterPsiCell), JupyterCoreIcons.JupyterNotebook, null, false, object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          val console = PyDebugConsoleBuilder(project, null).console
          // One handler instance is shared by the debug process, the console it is attached to and
          // the execute action handler set up below.
          val jupyterDebugProcessHandler = JupyterDebugProcessHandler(project, session)
          val debugProcess = JupyterDebugProcess(session, serverSocket, console, jupyterDebugProcessHandler, jupyterPsiCell, cellPointer, connectionNotifier, output, afterCellExecuted)
          console.attachToProcess(jupyterDebugProcessHandler)
          // The cast requires the builder's console to be a PythonDebugLanguageConsoleView; any
          // other type throws ClassCastException and aborts the start.
          initDebugConsoleView(project, debugProcess, console as PythonDebugLanguageConsoleView, jupyterDebugProcessHandler, session)
          // Connection to the cell begins before the process is returned to the session.
          debugProcess.connect(jupyterPsiCell, cellPointer)
          PyConsoleUtil.markIPython(console.pydevConsoleView.virtualFile);
          return debugProcess
        }
      })

    return session
  }

  /**
   * A new notifier object is built on each read of this property; its callback ignores the output
   * consumer and only launches the cell execution in the background.
   */
  override val connectionNotifier: DebugConnectionNotifier get() = object : DebugConnectionNotifier {
    override fun executeAfterConnection(project: Project,
                                        jupyterCell: JupyterPsiCell,
                                        cellPointer: NotebookIntervalPointer,
                                        debugSession: XDebugSession, consumer: OutputConsumer?) {
      launchBackground { JupyterDebugAction.executeCell(project, jupyterCell, cellPointer, debugSession) }
    }
  }

  companion object {

    val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())

    /**
     * Shared runner returned by getInstance.
     */
    private val instance = JupyterDebugRunner()

    fun getInstance(): JupyterDebugRunner = instance

    /**
     * Builds the communication object between the debug process and the pydev console view and
     * installs it on that view. It then creates the Jupyter execute action handler from it and
     * passes everything to the six-argument initDebugConsoleView overload, returning its result.
     */
    fun initDebugConsoleView(project: Project,
                             debugProcess: PyDebugProcess,
                             console: PythonDebugLanguageConsoleView,
                             processHandler: ProcessHandler,
                             session: XDebugSession): PythonDebugConsoleCommunication {
      val pydevConsoleView = console.pydevConsoleView
      val debugConsoleCommunication = PythonDebugConsoleCommunication(project, debugProcess, pydevConsoleView)
      pydevConsoleView.setConsoleCommunication(debugConsoleCommunication)
      val consoleExecuteActionHandler = JupyterConsoleExecuteActionHandler(console, processHandler, debugConsoleCommunication, debugProcess)
      return initDebugConsoleView(pydevConsoleView, consoleExecuteActionHandler, debugProcess, processHandler, debugConsoleCommunication, session)
    }

    @Nls
    private fun getFileName(cell: JupyterPsiCell): String =
      if (cell.containingFile != null) FileUtil.getNameWithoutExtension(cell.containingFile.name)
      else run {
        LOG.error("Containing file for cell is null: $cell")

        JupyterBundle.message("Jupyter.debugger.session.default.file.name")
      }
  }
}
