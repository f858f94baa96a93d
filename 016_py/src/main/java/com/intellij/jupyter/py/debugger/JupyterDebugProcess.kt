/*
 * Connects a Jupyter kernel to a PyDev debug session. The debug process listens on a server
 * socket, and connect() sends the kernel a Python snippet that puts the helper directories on
 * sys.path and calls attach_to_debugger with that socket's local port. Once the base class reports
 * a live connection, afterConnect hands the cell, its pointer and the session to the connection
 * notifier. Each loaded frame's variables are passed on to the notebook's environment state
 * manager, if one exists. The companion builds the kernel-side command strings, each starting with
 * PYDEV_COMMAND_PREFIX and DONT_WRITE_BYTECODE, and picks helper paths by whether the server
 * connection is remote.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitAndWait
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.jupyter.core.executor.task.JupyterTaskPurpose
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import com.intellij.jupyter.py.environment.PythonNotebookEnvironmentStateManager
import com.intellij.jupyter.py.environment.stores.PythonEnvironmentStateManagersStore
import com.intellij.jupyter.py.helper.JupyterPyUtils
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.annotations.NonNls
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

class JupyterDebugProcess(session: XDebugSession,
                          serverSocket: ServerSocket,
                          executionConsole: ExecutionConsole,
                          jupyterDebugProcessHandler: JupyterDebugProcessHandler,
                          private val jupyterPsiCell: JupyterPsiCell,
                          private val cellPointer: NotebookIntervalPointer,
                          private val connectionNotifier: DebugConnectionNotifier,
                          private val afterCellExecuted: () -> Unit,
                          val notebookFile: BackedNotebookVirtualFile) :
  PyDebugProcess(session, serverSocket, executionConsole, jupyterDebugProcessHandler, false) {
  /**
   * Null when the store has no state manager for this notebook; loadFrame then skips the
   * environment update.
   */
  private val myEnvironmentUpdater: PythonNotebookEnvironmentStateManager?
  private val myLocalPort: Int

  init {
    myEnvironmentUpdater = PythonEnvironmentStateManagersStore.getInstance(project).getEnvironmentStateManager(notebookFile)
    // Replaces the inherited position converter, so positions are mapped through
    // JupyterPositionConverter.
    this.myPositionConverter = JupyterPositionConverter(project)
    // Read once from the socket so connect() can name the port in the kernel command; for example,
    // a socket bound to 50123 produces attach_to_debugger(50123).
    myLocalPort = serverSocket.localPort
  }

  /**
   * Stores the latest executed cell and its pointer.
   */
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer> = Pair(jupyterPsiCell, cellPointer)

  /**
   * Returns without waiting for the attach. The command is submitted from a coroutine on the
   * session manager's executor, and submitAndWait suspends only that coroutine. The options make
   * it a high-priority service task bound to cellPointer, with exceptions suppressed and the
   * result reported to the UI.
   */
  fun connect(cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer) {
    val portToConnect = myLocalPort

    val jupyterTaskOption = JupyterKernelTask.Options(
      JupyterTaskPurpose.SERVICE,
      JupyterTaskPriority.HIGH,
      cellPointer,
      selfDiagnostic = false,
      applyInteractiveStyle = false,
      suppressExceptions = true,
      reportResultToUi = true
    )

    // The executor is resolved on the caller's thread, before the coroutine is launched.
    val executor = JupyterExecutionManager.getInstance(project, cell.getJupyterBackedVirtualFileOrThrow())
    // Attach the kernel to the debugger on the debug session manager's executor
    JupyterDebugSessionManager.getInstance(project).executorService.asCoroutineDispatcher().let { edtContext ->
      NotebookDisposable.forProject(project).launch(edtContext) {
        // The command bundles the sys.path setup, so the attach also works on a kernel where the
        // helpers were never added.
        val codeToExec = createPydevConnectionCommand(portToConnect)
        executor.submitAndWait(codeToExec, jupyterTaskOption)
      }
    }
  }

  /**
   * The notifier runs only when isConnected is true after the base handling.
   * runBlockingMaybeCancellable blocks the calling thread until the suspending notifier call
   * returns.
   */
  override fun afterConnect() {
    super.afterConnect()
    if (this.isConnected) {
      runBlockingMaybeCancellable {
        connectionNotifier.executeAfterConnection(project, jupyterPsiCell, cellPointer, session)
      }
    }
  }

  /**
   * The base class loads the variables first. The same result, possibly null, is then forwarded to
   * the environment manager and returned unchanged.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    val frameVariables = super.loadFrame(frame)
    myEnvironmentUpdater?.updateDebugEnvironmentState(this, frameVariables)
    return frameVariables
  }

  fun executeAfterCell() {
    // The callback runs before the handler is destroyed. A null handler just skips the
    // destruction.
    afterCellExecuted()
    doGetProcessHandler()?.destroyProcess()
  }

  override fun isSimplifiedView(): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView

  override fun sessionInitialized() {
    // The base initialization is skipped only when server mode and the single-port registry flag
    // are both on. In that case the session waits for the incoming connection instead.
    if (PyDebuggerOptionsProvider.getInstance(project).isRunDebuggerInServerMode &&
        Registry.`is`("python.debug.use.single.port")) {
      waitForConnection(getConnectionMessage(), getConnectionTitle())
    }
    else {
      super.sessionInitialized()
    }
  }

  override fun showWarning(warningId: String?) {
    // The base warning is always shown. The id "jupyter" also adds the notice that the cell
    // changed between sessions.
    super.showWarning(warningId)
    if (warningId == "jupyter") {
      showCellEditedBetweenSessions(project)
    }
  }

  /**
   * Evaluates the IPython execution counter in the kernel. Returns null when the value is null or
   * when evaluation throws. A non-numeric value makes toInt throw, and that is caught and logged
   * the same way.
   */
  fun getConsolePromptCount(): Int? {
    var promptCount: Int? = null
    try {
      promptCount = evaluate(GET_CONSOLE_PROMPT_COUNT_COMMAND, false, false).value?.toInt()
    }
    catch (e: Exception) {
      LOG.error(e)
    }
    return promptCount
  }

  private fun createPydevConnectionCommand(portToConnect: Int): String {
    val command = StringBuilder()
    // Order matters: the helpers must be on sys.path before pydev_jupyter_utils is imported. When
    // debug logging is on, PYCHARM_DEBUG is also set in the kernel's environment.
    command.append(createHelpersCommand(project, notebookFile))
    if (LOG.isDebugEnabled) {
      command.append("import os\n")
      command.append("os.environ['PYCHARM_DEBUG'] = 'True'\n")
    }
    command.append("""
        |import pydev_jupyter_utils
        |pydev_jupyter_utils.attach_to_debugger($portToConnect)
        |""".trimMargin())
    return command.toString()
  }

  companion object {
    val LOG = thisLogger()

    /**
     * Written as the first line of every command string the companion builds.
     */
    const val PYDEV_COMMAND_PREFIX: String = "# pydev_util_command\n"
    private const val GET_CONSOLE_PROMPT_COUNT_COMMAND: String = "get_ipython().execution_count"

    /**
     * Keeps the kernel from writing bytecode files for the imported helpers.
     */
    const val DONT_WRITE_BYTECODE: String = "import sys;sys.dont_write_bytecode = True\n"

    private fun showCellEditedBetweenSessions(project: Project) {
      val message = JupyterBundle.message("Jupyter.debugger.cell.changed.warning")
      // Shown as a warning under its own display id, while showCellEditedDuringSession uses an
      // error and a separate id.
      PyDebugProcess.getNotificationGroup().createNotification(message, NotificationType.WARNING)
        .setDisplayId("jupyter.cell.edited.between.sessions")
        .notify(project)
    }

    fun showCellEditedDuringSession(project: Project) {
      val message = JupyterBundle.message("Jupyter.debugger.cell.changed.error")
      PyDebugProcess.getNotificationGroup().createNotification(message, NotificationType.ERROR)
        .setDisplayId("jupyter.cell.edited.during.sessions")
        .notify(project)
    }

    /**
     * The membership test checks only the pydev path, so both paths are inserted together only
     * when it is missing. Because each insert goes to index 0, jupyter_debug ends up at
     * sys.path[0] and pydev at sys.path[1]. The trailing call runs on both the remote and the
     * local branch.
     */
    fun createHelpersCommand(project: Project, virtualFile: BackedNotebookVirtualFile): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
        .append(DONT_WRITE_BYTECODE)
      if (JupyterPyUtils.isRemoteJupyterServerConnection(project, virtualFile)) {
        initRemoteServerCommand(virtualFile, command)
      }
      else {
        // Escaped because each path is placed inside a single-quoted Python string literal.
        val helpersPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.pythonHelper)
        val helpersProPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.jupyterHelper)
        command.append("""
            |import sys
            |if '${helpersPath}' not in sys.path:
            |    sys.path.insert(0, '${helpersPath}')
            |    sys.path.insert(0, '${helpersProPath}')
            |""".trimMargin())
      }
      // Remove the imported pydev package
      command.append("""
        |from pydev_jupyter_utils import remove_imported_pydev_package
        |remove_imported_pydev_package()
        |""".trimMargin())
      return command.toString()
    }

    private fun initRemoteServerCommand(virtualFile: BackedNotebookVirtualFile, command: StringBuilder) {
      val (helpersPath, helpersProPath) = getHelpersPaths(virtualFile)
      // Each relative helper path is joined to the kernel's current working directory and
      // normalized, so it resolves from where the kernel runs. The temporary names are deleted
      // afterward so they do not stay in the user namespace.
      @NlsSafe val commandText = """
            |import sys
            |import os
            |os_normed_helpers_path = os.path.normpath('${helpersPath}')
            |os_normed_helpers_pro_path = os.path.normpath('${helpersProPath}')
            |os_valid_helpers_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_path))
            |os_valid_helpers_pro_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_pro_path))
            |if os_valid_helpers_path not in sys.path:
            |    sys.path.insert(0, os_valid_helpers_path)
            |    sys.path.insert(0, os_valid_helpers_pro_path)
            |del os_normed_helpers_path
            |del os_normed_helpers_pro_path
            |del os_valid_helpers_path
            |del os_valid_helpers_pro_path
            |""".trimMargin()
      command.append(commandText)
    }

    private fun getHelpersPaths(virtualFile: BackedNotebookVirtualFile): Pair<String, String> {
      var helpersPath: String
      var helpersProPath: String
      @NonNls val helpersLibDirectoryName = StringUtil.escapeCharCharacters(PyJupyterRemoteVariables.remoteLibName())
      val file = virtualFile.file
      if (file is JupyterRemoteVirtualFile) {
        // Helpers are resolved relative to the notebook's directory on the server
        val relativePathToNotebook = Path.of(file.remotePath.jupyterPath)
        // nameCount includes the notebook file itself. For example, "a/b/nb.ipynb" has 3 names,
        // giving the prefix "../../" and the helpers at "../../<lib>/pydev". A top-level notebook
        // gets no prefix.
        val subDirPrefix = when (val nestingLevel = relativePathToNotebook.nameCount) {
          1 -> ""
          else -> "../".repeat(nestingLevel - 1)
        }
        val helpersLibDirectoryPath = StringUtil.escapeCharCharacters(subDirPrefix) + helpersLibDirectoryName
        helpersPath = FileUtil.join(helpersLibDirectoryPath, "pydev")
        helpersProPath = FileUtil.join(helpersLibDirectoryPath, "jupyter_debug")
      }
      else {
        // Non-remote backed files use the library directory name as the relative path, with no
        // prefix.
        helpersPath = FileUtil.join(helpersLibDirectoryName, "pydev")
        helpersProPath = FileUtil.join(helpersLibDirectoryName, "jupyter_debug")
      }
      // Converted to forward slashes, since the results are embedded in Python code for the
      // server.
      return Pair(FileUtil.toSystemIndependentName(helpersPath), FileUtil.toSystemIndependentName(helpersProPath))
    }

    /**
     * Adds no sys.path entries, so it relies on pydev_jupyter_utils already being importable in
     * the kernel.
     */
    fun enableTracingCommand(): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
        .append(DONT_WRITE_BYTECODE)
        .append("""
          |import pydev_jupyter_utils
          |pydev_jupyter_utils.enable_tracing()
          |""".trimMargin())
      return command.toString()
    }

    /**
     * Like enableTracingCommand, this needs the helpers to be importable already.
     */
    fun disableTracingCommand(): String {
      val command = StringBuilder()
      command.append(PYDEV_COMMAND_PREFIX)
        .append(DONT_WRITE_BYTECODE)
        .append("""
          |import pydev_jupyter_utils
          |pydev_jupyter_utils.disable_tracing()
          |""".trimMargin())
      return command.toString()
    }
  }
}
