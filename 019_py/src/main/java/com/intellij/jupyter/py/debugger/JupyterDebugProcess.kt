/*
 * Runs the Python debugger for a Jupyter notebook cell by making the kernel connect back to the
 * IDE. connect builds a Python snippet and submits it as a DEBUG task to the notebook's execution
 * queue. The snippet puts the helper libraries on sys.path and calls attach_to_debugger with the
 * server socket's local port. Once pydevd connects, afterConnect passes the cell, its pointer, the
 * session and the output consumer to the connection notifier. Loaded frames are forwarded to the
 * notebook's inline-variable callback. Companion functions build prefix-tagged helper and tracing
 * commands that other callers also use.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt.getJupyterBackedVirtualFileOrThrow
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.isRemoteJupyterServerSettings
import com.intellij.jupyter.core.jupyter.debugger.common.DebugConnectionNotifier
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.helper.getVirtualFile
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import com.intellij.jupyter.py.variables.PythonVariablesUtil
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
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
import java.nio.file.Path
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Debug process bound to one starting cell and its interval pointer; afterCellExecuted is supplied
 * by the creator and run only through executeAfterCell.
 */
class JupyterDebugProcess(
  session: XDebugSession,
  serverSocket: ServerSocket,
  executionConsole: ExecutionConsole,
  jupyterDebugProcessHandler: JupyterDebugProcessHandler,
  private val jupyterPsiCell: JupyterPsiCell,
  private val cellPointer: NotebookIntervalPointer,
  private val connectionNotifier: DebugConnectionNotifier,
  private val output: OutputConsumer?,
  private val afterCellExecuted: () -> Unit,
) : PyDebugProcess(
  session,
  serverSocket,
  executionConsole,
  jupyterDebugProcessHandler,
  false
) {
  /**
   * Starts as the cell the session was created for; it is a public var, so code outside this class
   * can replace it.
   */
  var latestExecutedCell: Pair<JupyterPsiCell, NotebookIntervalPointer> = Pair(jupyterPsiCell, cellPointer)

  private var inlineCallback: JupyterInlineCallback? = null

  /**
   * The callback stays null when the cell has no virtual file, and loadFrame then skips all inline
   * updates.
   */
  init {
    myPositionConverter = JupyterPositionConverter(project)
    val virtualFile = jupyterPsiCell.getVirtualFile()
    if (virtualFile != null) {
      inlineCallback = JupyterInlineService.getInstance(project).getInlineCallback(virtualFile)
    }
  }

  /**
   * Port on which the IDE listens; it is embedded into the attach command so the kernel's pydevd
   * connects back here.
   */
  private val myLocalPort: Int = serverSocket.localPort

  /**
   * Returns as soon as the task is queued and does not wait for the kernel to attach; the
   * connection is finished later through afterConnect.
   */
  fun connect(cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer) {
    val portToConnect = myLocalPort
    val notebookVirtualFile = cell.getJupyterBackedVirtualFileOrThrow()
    // The task keeps and shows the cell output without clearing it, and no notification is shown
    // on submission.
    val jupyterTaskOption = JupyterExecutionTask.Options(
      purpose = JupyterExecutionTask.Purpose.DEBUG,
      cellPointer = cellPointer,
      shouldNotifyWhenSubmitted = false,
      ignoreOutput = false,
      cleanOutput = false,
      silent = false
    )

    val task = JupyterExecutionTask(
      source = createPydevConnectionCommand(portToConnect),
      options = jupyterTaskOption,
      onError = JupyterDebugProcessConnectTaskClosure(this),
      project = project,
      notebookVirtualFile = notebookVirtualFile
    )
    // The coroutine awaits resultWaiter, so it stays alive until the queued task ends, but only
    // inside the session manager's executor.
    JupyterDebugSessionManager.getInstance(project).getExecutorService().asCoroutineDispatcher().let { dispatcher ->
      NotebookDisposable.forProject(project).launch(dispatcher) {
        JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile).submitTask(task)
        task.resultWaiter.await()
      }
    }
  }

  override fun afterConnect() {
    super.afterConnect()
    // The notifier runs only after a successful connection, inside a read action because it
    // receives PSI for the cell.
    if (isConnected) {
      ApplicationManager.getApplication().runReadAction {
        connectionNotifier.executeAfterConnection(project, jupyterPsiCell, cellPointer, session, output)
      }
    }
  }

  /**
   * Returns null when there is no current frame position, no Python PSI for the frame's file, or
   * no element at the offset.
   */
  private fun getCurrentScopeOwner(): ScopeOwner? {
    val position = currentFrameSourcePosition ?: return null
    return ReadAction.compute<ScopeOwner?, RuntimeException> {
      val pythonFile = PythonVariablesUtil.getPythonJupyterPsiFile(project, position.file)
      val element = pythonFile?.findElementAt(position.offset)
      return@compute ScopeUtil.getScopeOwner(element)
    }
  }

  /**
   * Variables are returned at once, while the inline update is posted with invokeLater and
   * silently dropped if the variables, the scope or the callback is missing.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    val frameVariables = super.loadFrame(frame)
    ApplicationManager.getApplication().invokeLater {
      if (frameVariables == null) return@invokeLater
      val scope = getCurrentScopeOwner() ?: return@invokeLater
      val callback = inlineCallback ?: return@invokeLater
      callback.frameChanged(frameVariables, scope)
    }
    return frameVariables
  }

  fun executeAfterCell() {
    afterCellExecuted()
  }

  override fun isSimplifiedView(): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView

  override fun sessionInitialized() {
    // In single-port server mode, wait for pydevd to connect instead of the default initialization
    if (PyDebuggerOptionsProvider.getInstance(project).isRunDebuggerInServerMode && Registry.`is`("python.debug.use.single.port")) {
      waitForConnection(getConnectionMessage(), getConnectionTitle())
    }
    else super.sessionInitialized()
  }

  /**
   * Evaluates the IPython execution counter in the kernel; a null value yields null, and a
   * non-integer value makes toInt throw, which is logged as an error and also yields null.
   */
  fun getConsolePromptCount(): Int? {
    return try {
      val result = evaluate(GET_CONSOLE_PROMPT_COUNT_COMMAND, false, false)
      result.value?.toInt()
    }
    catch (exception: Exception) {
      LOG.error(exception)
      null
    }
  }

  override fun showWarning(warningId: String?) {
    super.showWarning(warningId)
    // The "jupyter" warning id also raises a notification that the cell changed between sessions.
    if (warningId == "jupyter") showCellEditedBetweenSessions(project)
  }

  /**
   * Appends the helpers setup, then an environment flag only while debug logging is on, then the
   * attach call; for port 50123 the last line is attach_to_debugger(50123).
   */
  private fun createPydevConnectionCommand(portToConnect: Int): String {
    //language=Python
    val command = StringBuilder().apply {
      append(createHelpersCommand(project, jupyterPsiCell.getVirtualFile()?.file))
      if (LOG.isDebugEnabled) {
        append("import os\n")
        append("os.environ['PYCHARM_DEBUG'] = 'True'\n")
      }
      append(
        """
        |import pydev_jupyter_utils
        |pydev_jupyter_utils.attach_to_debugger($portToConnect)
        |""".trimMargin())
    }
    return command.toString()
  }

  companion object {
    /**
     * Python comment line that opens every command built by the companion, marking it as a
     * generated utility snippet.
     */
    const val PYDEV_COMMAND_PREFIX = "# pydev_util_command\n"
    private const val GET_CONSOLE_PROMPT_COUNT_COMMAND = "get_ipython().execution_count"
    /**
     * Sets the standard Python flag so that imported helper modules are not compiled to .pyc
     * files.
     */
    const val DONT_WRITE_BYTECODE = "import sys;sys.dont_write_bytecode = True\n"
    val LOG: Logger = thisLogger()

    /**
     * Warning-level notice; the variant for edits during a session uses error level.
     */
    private fun showCellEditedBetweenSessions(project: Project) {
      getNotificationGroup().createNotification(JupyterBundle.message("Jupyter.debugger.cell.changed.warning"),
                                                NotificationType.WARNING).notify(project)
    }

    fun showCellEditedDuringSession(project: Project) {
      getNotificationGroup().createNotification(JupyterBundle.message("Jupyter.debugger.cell.changed.error"),
                                                NotificationType.ERROR).notify(project)
    }

    /**
     * Builds the prefix, the bytecode flag, the sys.path setup and a call that removes an already
     * imported pydev package, in that order, so the helper import resolves from the inserted
     * paths.
     */
    fun createHelpersCommand(project: Project, virtualFile: VirtualFile?): String {
      //language=Python
      val command = StringBuilder().apply {
        append(PYDEV_COMMAND_PREFIX)
        append(DONT_WRITE_BYTECODE)
        if (isRemoteJupyterServerSettings(project, virtualFile))
          initRemoteServerCommand(virtualFile, this)
        else {
          // Both paths are escaped before going into single-quoted Python literals.
          val helpersPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.getPythonHelper())
          val helpersProPath = StringUtil.escapeCharCharacters(JupyterDebugLibs.getJupyterHelper())
          // Only helpersPath is checked, so rerunning does not duplicate entries; helpersProPath
          // is inserted second and ends up first on sys.path.
          append("""
          |import sys
          |if '$helpersPath' not in sys.path:
          |    sys.path.insert(0, '$helpersPath')
          |    sys.path.insert(0, '$helpersProPath')
          |""".trimMargin())
        }
        append("from pydev_jupyter_utils import remove_imported_pydev_package\n")
        append("remove_imported_pydev_package()\n")
      }
      return command.toString()
    }

    private fun initRemoteServerCommand(virtualFile: VirtualFile?, command: StringBuilder) {
      // Without a file nothing is appended, so the command only sets the flags and removes the
      // pydev package.
      if (virtualFile == null)
        return
      val (helpersPath, helpersProPath) = getHelpersPaths(virtualFile)
      // Paths are resolved against the kernel's current working directory and normalised, and the
      // temporary names are deleted so they do not stay in the user's namespace.
      command.append("""
            |import sys
            |import os
            |os_normed_helpers_path = os.path.normpath('$helpersPath')
            |os_normed_helpers_pro_path = os.path.normpath('$helpersProPath')
            |os_valid_helpers_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_path))
            |os_valid_helpers_pro_path = os.path.normpath(os.path.join(os.getcwd(), os_normed_helpers_pro_path))
            |if os_valid_helpers_path not in sys.path:
            |    sys.path.insert(0, os_valid_helpers_path)
            |    sys.path.insert(0, os_valid_helpers_pro_path)
            |del os_normed_helpers_path
            |del os_normed_helpers_pro_path
            |del os_valid_helpers_path
            |del os_valid_helpers_pro_path
            |""".trimMargin())
    }

    /**
     * Returns the pydev and jupyter_debug directories under the remote library directory, as
     * relative paths with forward slashes.
     */
    private fun getHelpersPaths(virtualFile: VirtualFile): Pair<String, String> {
      val remoteLibDirectoryPath = PyJupyterRemoteVariables.remoteLibName().let { StringUtil.escapeCharCharacters(it) }
      val helpersPath: String
      val helpersProPath: String
      if (virtualFile !is JupyterRemoteVirtualFile) {
        helpersPath = FileUtil.join(remoteLibDirectoryPath, "pydev")
        helpersProPath = FileUtil.join(remoteLibDirectoryPath, "jupyter_debug")
      }
      else {
        // For a remote notebook, one "../" is added per parent directory in its jupyterPath:
        // "a/b/nb.ipynb" has nameCount 3, giving "../../" before the library directory, while a
        // notebook at the root gets no prefix.
        val relativePathToNotebook = Path.of(virtualFile.remotePath.jupyterPath)
        val levelString = if (relativePathToNotebook.nameCount == 1) ""
        else "../".repeat(relativePathToNotebook.nameCount - 1)

        val escapedLevelString = StringUtil.escapeCharCharacters(levelString)
        val helpersLibDirectoryPath = escapedLevelString + remoteLibDirectoryPath
        helpersPath = FileUtil.join(helpersLibDirectoryPath, "pydev")
        helpersProPath = FileUtil.join(helpersLibDirectoryPath, "jupyter_debug")
      }

      // Forward slashes keep the paths usable inside the generated Python regardless of the IDE's
      // operating system.
      return FileUtil.toSystemIndependentName(helpersPath) to FileUtil.toSystemIndependentName(helpersProPath)
    }

    /**
     * Builds a snippet that calls enable_tracing from the helper module, with the same prefix and
     * bytecode flag; it assumes the helpers are already on sys.path.
     */
    fun enableTracingCommand(): String {
      //language=Python
      val command = StringBuilder().apply {
        append(PYDEV_COMMAND_PREFIX)
        append(DONT_WRITE_BYTECODE)
        append("""
        |import pydev_jupyter_utils
        |pydev_jupyter_utils.enable_tracing()
        |""".trimMargin())
      }
      return command.toString()
    }

    /**
     * Counterpart of enableTracingCommand that calls disable_tracing.
     */
    fun disableTracingCommand(): String {
      //language=Python
      val command = StringBuilder().apply {
        append(PYDEV_COMMAND_PREFIX)
        append(DONT_WRITE_BYTECODE)
        append("""
        |import pydev_jupyter_utils
        |pydev_jupyter_utils.disable_tracing()
        |""".trimMargin())
      }
      return command.toString()
    }
  }
}
