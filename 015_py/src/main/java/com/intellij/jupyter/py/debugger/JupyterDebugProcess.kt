/*
 * Runs the Python debugger against a Jupyter kernel for one notebook cell. The process listens on
 * a server socket; connect() queues a kernel command that makes pydev_jupyter_utils attach back to
 * that socket's port, and afterConnect() then hands the session to the connection notifier. While
 * stopped, loadFrame() passes the loaded variables and the enclosing Python scope to the
 * inline-variables callback. The companion builds Python snippets for the kernel that set up
 * helper paths, record cell ids and switch tracing on or off.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.ui.JupyterErrorReporter
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.helper.virtualFile
import com.intellij.jupyter.py.remote.variables.PyJupyterRemoteVariables
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.getPythonJupyterPsiFile
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import java.net.ServerSocket
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * The cell and pointer given here seed latestExecutedCell and are the ones passed to the notifier
 * after connecting. afterCellExecuted runs only when executeAfterCell is called.
 */
class JupyterDebugProcess(
  session: XDebugSession,
  serverSocket: ServerSocket,
  executionConsole: ExecutionConsole,
  jupyterDebugProcessHandler: JupyterDebugProcessHandler,
  private val jupyterCell: JupyterPsiCell,
  private val cellPointer: NotebookIntervalPointer,
  private val connectionNotifier: DebugConnectionNotifier,
  private val output: OutputConsumer?,
  private val afterCellExecuted: () -> Unit
) : PyDebugProcess(session,
                   serverSocket,
                   executionConsole,
                   jupyterDebugProcessHandler,
                   false) {

  /**
   * Starts as the constructor's cell. It is public and mutable, and nothing in this class
   * reassigns it.
   */
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer> = Pair(jupyterCell, cellPointer)

  /**
   * Stays null when the cell has no virtual file, and loadFrame then skips inline updates.
   */
  private var inlineCallback: JupyterInlineCallback? = null
  private val myLocalPort: Int

  init {
    myPositionConverter = JupyterPositionConverter(project)
    jupyterCell.virtualFile?.also {
      inlineCallback = JupyterInlineService.getInstance(project).getInlineCallback(it)
    }
    // The port is captured at construction so that connect() always points the kernel at this
    // process's own socket.
    myLocalPort = serverSocket.localPort
  }

  /**
   * Returns as soon as the task is queued; the kernel attaches later. The task is bound to the
   * argument cell's backed file, which throws if there is none. The helper paths in the command
   * come from the constructor's jupyterCell.
   */
  fun connect(cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer) {
    val portToConnect = myLocalPort
    val command = createPydevConnectionCommand(portToConnect)
    val options = JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG,
                                               cellPointer = cellPointer,
                                               ignoreTasksInStack = false,
                                               prioritizeIfPossible = false,
                                               setAsLatestCell = true,
                                               disregardKernelSettings = true)

    // A failed task destroys the process handler so the debug session does not wait for a
    // connection that cannot come, then reports the error. The trailing Unit gives the lambda the
    // (Exception) -> Unit type.
    val onTaskProblem = { it: Exception ->
      doGetProcessHandler()?.destroyProcess()
      JupyterErrorReporter.displayAndLogError(project, it)
      Unit
    }

    val task = JupyterExecutionTask(command,
                                    options,
                                    onTaskProblem,
                                    virtualFile = cell.getJupyterBackedVirtualFileOrThrow(),
                                    project = project)

    JupyterExecutionQueueManager.getInstance(project).submitTask(task)
  }

  override fun afterConnect() {
    super.afterConnect()
    // The notifier runs only if the base handshake left the process connected. It runs inside a
    // read action.
    if (isConnected) {
      ApplicationManager.getApplication().runReadAction {
        connectionNotifier.executeAfterConnection(project, jupyterCell, cellPointer, session, output)
      }
    }
  }

  /**
   * PSI is read under a read action. The result is null when there is no current frame position;
   * otherwise the element at the frame offset is looked up in the cell's Python PSI file.
   */
  private fun getCurrentScopeOwner(): ScopeOwner? {
    return ReadAction.compute<ScopeOwner?, Throwable> {
      currentFrameSourcePosition?.let { position ->
        val currentElement = project.getPythonJupyterPsiFile(position.file)?.findElementAt(position.offset)
        ScopeUtil.getScopeOwner(currentElement)
      }
    }
  }

  /**
   * The base result is returned unchanged. The inline callback is a side effect, skipped when the
   * base returns null or no scope owner is found.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    return super.loadFrame(frame)?.also {
      getCurrentScopeOwner()?.also { scopeOwner ->
        inlineCallback?.frameChanged(it, scopeOwner)
      }
    }
  }

  fun executeAfterCell() {
    afterCellExecuted()
  }

  fun isSimplifiedView() = PyDebuggerSettings.getInstance().isSimplifiedView

  override fun sessionInitialized() {
    // Both server mode and the single-port registry flag must be on to wait for the incoming
    // connection here; otherwise the base initialization runs.
    if (PyDebuggerOptionsProvider.getInstance(project).isRunDebuggerInServerMode
        && Registry.`is`("python.debug.use.single.port"))
      waitForConnection(getConnectionMessage(), getConnectionTitle())
    else
      super.sessionInitialized()
  }

  override fun showWarning(warningId: String?) {
    super.showWarning(warningId)
    // The base warning is always shown first; the id "jupyter" also adds the
    // cell-changed-between-sessions notification.
    if (warningId == "jupyter") showCellEditedBetweenSessions(project)
  }

  /**
   * Returns null when evaluation throws, when the value is null, or when the value is not an
   * integer; toInt's NumberFormatException is caught and logged. For example, a value of "7" gives
   * 7.
   */
  fun getConsolePromptCount(): Int? {
    var result: Int? = null
    try {
      result = evaluate(GET_CONSOLE_PROMPT_COUNT_COMMAND, false, false).value?.toInt()
    }
    catch (e: Exception) {
      LOG.error(e)
    }

    return result
  }

  /**
   * The command is assembled in order: helper-path setup, then the PYCHARM_DEBUG variable only
   * when debug logging is on, then the attach call. For port 54321 it ends with
   * pydev_jupyter_utils.attach_to_debugger(54321).
   */
  private fun createPydevConnectionCommand(portToConnect: Int): String = StringBuilder()
    .apply { append(createHelpersCommand(project, jupyterCell.virtualFile?.file)) }
    .apply {
      if (LOG.isDebugEnabled) {
        append("import os\n")
        append("os.environ['PYCHARM_DEBUG'] = 'True'\n")
      }
    }
    .apply {
      append("""
        |import pydev_jupyter_utils
        |pydev_jupyter_utils.attach_to_debugger($portToConnect)
        |""".trimMargin())
    }.toString()

  companion object {
    // Every snippet built by this companion starts with this marker line.
    const val PYDEV_COMMAND_PREFIX = "# pydev_util_command\n"
    private const val GET_CONSOLE_PROMPT_COUNT_COMMAND = "get_ipython().execution_count"
    // Stops Python from writing bytecode files for modules imported later in the same snippet.
    const val DONT_WRITE_BYTECODE = "import sys;sys.dont_write_bytecode = True\n"

    val LOG = Logger.getInstance(JupyterDebugProcess::class.java)

    private fun showCellEditedBetweenSessions(project: Project) {
      PyDebugProcess.getNotificationGroup()
        .createNotification(JupyterBundle.message("Jupyter.debugger.cell.changed.warning"), NotificationType.WARNING).notify(project)
    }

    fun showCellEditedDuringSession(project: Project) {
      PyDebugProcess.getNotificationGroup()
        .createNotification(JupyterBundle.message("Jupyter.debugger.cell.changed.error"), NotificationType.ERROR).notify(project)
    }

    // The remote case adds one helper path. The local case adds two, and inserting jupyterHelper
    // second puts it first in sys.path. Only the first path is checked for membership before
    // either is inserted. The paths are escaped with escapeCharCharacters before being placed
    // inside single-quoted Python literals.
    fun createHelpersCommand(project: Project, virtualFile: VirtualFile?): String = StringBuilder().apply { append(PYDEV_COMMAND_PREFIX) }
      .apply { append(DONT_WRITE_BYTECODE) }
      .apply {
        if (isRemoteJupyterServerSettings(project, virtualFile)) {
          val helpersPath = StringUtil.escapeCharCharacters(PyJupyterRemoteVariables.remoteLibName())
          append("""
        |import sys
        |if '$helpersPath' not in sys.path:
        |    sys.path.insert(0, '$helpersPath')
        |""".trimMargin())
        }
        else {
          val helpersPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.pythonHelper)
          val helpersProPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.jupyterHelper)
          append("""
        |import sys
        |if '$helpersPath' not in sys.path:
        |    sys.path.insert(0, '$helpersPath')
        |    sys.path.insert(0, '$helpersProPath')
        |""".trimMargin())
        }
      }
      .apply {
        append("""from pydev_jupyter_utils import remove_imported_pydev_package
remove_imported_pydev_package()
""")
      }
      .toString()


    // The id is passed as a string literal; for example, 5 becomes set_latest_cell_id('5').
    fun setLatestCellIdCommand(cellId: Int): String = StringBuilder()
      .apply { append(PYDEV_COMMAND_PREFIX) }
      .apply { append(DONT_WRITE_BYTECODE) }
      .apply {
        append("""
        |import pydev_jupyter_utils
        |pydev_jupyter_utils.set_latest_cell_id('$cellId')
        |""".trimMargin())
      }
      .toString()


    // Enables tracing, then drops cell ids that the id manager no longer reports as valid for this
    // notebook. This snippet does not set up helper paths.
    fun enableTracingCommand(project: Project, notebookFile: BackedNotebookVirtualFile): String = StringBuilder()
      .apply { append(PYDEV_COMMAND_PREFIX) }
      .apply { append(DONT_WRITE_BYTECODE) }
      .apply { append("""import pydev_jupyter_utils
pydev_jupyter_utils.enable_tracing()
""") }
      .apply {
        append("""
        |pydev_jupyter_utils.remove_invalid_ids(${validCellIdsCommand(project, notebookFile)})
        |""".trimMargin())
      }
      .toString()

    // Builds a Python list literal with a trailing comma, which Python accepts. Ids 1 and 3 give
    // "['1', '3', ]", and no ids give "[]".
    private fun validCellIdsCommand(project: Project, notebookFile: BackedNotebookVirtualFile): String {
      val validCellIds = JupyterDebugCellIdManager.getInstance(project).getValidCellIds(notebookFile)
      return StringBuilder()
        .apply { append("[") }
        .apply {
          for (cellId in validCellIds) append("'$cellId', ")
        }
        .apply { append("]") }
        .toString()
    }

    // Like enableTracingCommand, this adds no helper paths, so pydev_jupyter_utils must already be
    // importable in the kernel.
    fun disableTracingCommand(): String = StringBuilder()
      .apply { append(PYDEV_COMMAND_PREFIX) }
      .apply { append(DONT_WRITE_BYTECODE) }
      .apply {
        append("""import pydev_jupyter_utils
pydev_jupyter_utils.disable_tracing()
""")
      }
      .toString()
  }
}
