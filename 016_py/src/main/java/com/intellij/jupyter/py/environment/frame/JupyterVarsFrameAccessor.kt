/*
 * Gives the debugger's variable views access to a notebook's running kernel: each request is
 * turned into a command string by a command class, run through the notebook's execution manager,
 * and the text output is handed to JupyterVarsFrameParser. Most methods follow that same path,
 * calling the blocking executeCommand with their own timeout and then parsing. The only mutable
 * state is a flag that makes frame loads also send the helpers-path and update-policy setup until
 * one load returns frame XML. loadFrame instead reads cached variables from the environment store
 * without running anything on the kernel.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitAndWaitSuccessOutput
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.variables.JupyterVariableDisplayOutputTransformer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.jupyter.py.variables.ArrayCommand
import com.intellij.jupyter.py.variables.EvaluateCommand
import com.intellij.jupyter.py.variables.GetFrameCommand
import com.intellij.jupyter.py.variables.ImageCommand
import com.intellij.jupyter.py.variables.task.JupyterVarsFrameAccessorTask
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebugValueExecutionService
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyReferrersLoader
import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.containerview.PyViewNumericContainerAction
import com.jetbrains.python.debugger.pydev.GetVariableCommand
import com.jetbrains.python.debugger.pydev.ProcessDebugger.GROUP_TYPE as GroupType
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.debugger.variablesview.usertyperenderers.ConfigureTypeRenderersHyperLink
import com.jetbrains.python.debugger.variablesview.usertyperenderers.PyUserTypeRenderersSettings
import com.jetbrains.python.debugger.variablesview.usertyperenderers.getTypeRenderer
import com.jetbrains.python.debugger.variablesview.usertyperenderers.loadTypeRendererChildren
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal class JupyterVarsFrameAccessor(val notebookProject: Project, val notebookFile: BackedNotebookVirtualFile) : PyFrameAccessor {
  override fun getProject(): Project {
    return notebookProject
  }

  /**
   * Resolved once per accessor from the constructor's project and file; every command below is
   * submitted through this executor.
   */
  private val commandExecutor = JupyterExecutionManager.getInstance(project, notebookFile)

  override fun evaluate(expression: String?, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    // A null expression is rejected instead of being sent; a non-null one is evaluated with a
    // 30-second timeout and parsed as a single value.
    if (expression != null) {
      val command = EvaluateCommand.buildCommand(expression, doTrunc)

      val executionResult = executeCommand(
        command,
        EvaluateCommand::class.java,
        timeout = 30.seconds,
      )

      return JupyterVarsFrameParser.parseVar(executionResult, this)
    }

    throw Exception("Expression is empty")
  }

  /**
   * Guarded by the synchronized loadValuesState; set once a load has returned the frame, so helpers
   * and update policy are sent until then and not after.
   */
  private var isHelpersInSysPathAdded: Boolean = false

  /**
   * Synchronized so two concurrent loads cannot both see the flag as false and send the setup
   * twice; setup, renderers and the frame request are joined with newlines and sent as one
   * submission.
   */
  @Synchronized
  override fun loadValuesState(): XValueChildrenList? {
    val commands = java.util.ArrayList<String>()

    if (!isHelpersInSysPathAdded) {
      commands.add(JupyterDebugProcess.createHelpersCommand(project, notebookFile.file))
      commands.add(UpdatePolicyCommand.buildCommand())
    }
    // Renderers are sent on every load while any apply, so changes in the settings reach the
    // kernel on the next load.
    val renderers = userTypeRenderers
    if (renderers != null) {
      commands.add(SetTypeRenderersCommand.buildCommand(renderers))
    }
    commands.add(GetFrameCommand.buildCommand(GroupType.DEFAULT))

    val joinedCommands = commands.joinToString("\n")

    val commandResult = executeCommand(
      joinedCommands,
      GetFrameCommand::class.java,
      timeout = 10.seconds,
    )

    // The setup commands may print other text around the frame, so only the XML block is parsed.
    val executionResult = extractXmlOnly(commandResult)
    // The flag is set only once XML has come back, so after a failed or empty load the setup is
    // sent again next time.
    if (executionResult.isNotEmpty()) isHelpersInSysPathAdded = true

    return JupyterVarsFrameParser.parseFrameVars(executionResult, null, this)
  }

  override fun loadSpecialVariables(groupType: GroupType?): XValueChildrenList? {
    // Any group other than SPECIAL, including null, loads the RETURN group.
    val returnValues = groupType == GroupType.SPECIAL
    val loadVarsCmd = GetFrameCommand.buildCommand(if (returnValues) GroupType.SPECIAL else GroupType.RETURN)

    val executionResult = executeCommand(
      loadVarsCmd,
      GetFrameCommand::class.java,
      timeout = 10.seconds,
    )

    val vars = JupyterVarsFrameParser.parseFrameVars(executionResult, null, this)
    if (vars != null) {
      // Values of the loaded variables are then requested asynchronously, with no frame given.
      PyDebugValue.getAsyncValues(null, this, vars)
    }
    return vars
  }

  override fun loadVariableDefaultView(variable: PyDebugValue?): XValueChildrenList? {
   if (variable != null) {
      // if the variable represents data slice we should arrange the name in the format:
      // startIndex	name
      val composedName = GetVariableCommand.composeName(variable)
      // For example, a slice with offset 100 of a variable whose composed name is df is sent as
      // "100\tdf".
      val fullVarName = if (variable.getOffset() == 0) {
        composedName
      }
      else {
        "" + variable.getOffset() + '\t' + composedName
      }
      val command = LoadVariableCommand.buildCommand(fullVarName)

      val executionResult = executeCommand(
        command,
        LoadVariableCommand::class.java,
        timeout = 10.seconds,
      )

      // executeCommand returns an empty string on failure or when there is no output, and that
      // case is turned into an error naming the variable.
      if (executionResult.isEmpty()) {
        throw JupyterExecutionException(JupyterBundle.message("jupyter.failed.to.load.variable", variable.name))
      }

      return JupyterVarsFrameParser.parseFrameVars(executionResult, variable, this)
    }
    return XValueChildrenList()
  }

  override fun getArrayItems(
    variable: PyDebugValue?,
    rowOffset: Int,
    colOffset: Int,
    rows: Int,
    cols: Int,
    format: String?
  ): ArrayChunk {
    if (variable != null) {
      val command = ArrayCommand.buildCommand(variable, rowOffset, colOffset, rows, cols, format)

      val executionResult = executeCommand(
        command,
        ArrayCommand::class.java,
        timeout = 10.seconds,
      )

      return JupyterVarsFrameParser.parseArrayChunk(executionResult, variable.name, this)
    }
    throw Exception("Array is null")
  }

  override fun loadAsyncVariablesValues(frame: XStackFrame?, pyAsyncValues: MutableList<PyFrameAccessor.PyAsyncValue<String>>) {
    // Runs as a task on the debug-value execution service, so this method returns at once; the
    // parser later fills in the entries of pyAsyncValues.
    PyDebugValueExecutionService.getInstance(notebookProject).submitTask(this) {
      val command = LoadAsyncVariablesCommand.buildCommand(pyAsyncValues)


      val executionResult = executeCommand(
        command,
        LoadAsyncVariablesCommand::class.java,
        timeout = 20.seconds,
      )

      JupyterVarsFrameParser.parseAsyncValues(executionResult, pyAsyncValues, this)
    }
  }

  override fun loadVariable(variable: PyDebugValue?): XValueChildrenList? {
    if (variable != null) {
      val typeRenderer = getTypeRenderer(variable)
      // A matching user type renderer takes precedence over the default child view.
      return if (typeRenderer != null) this.loadTypeRendererChildren(variable, typeRenderer) else this.loadVariableDefaultView(variable)
    }
    return XValueChildrenList()
  }

  override fun showNumericContainer(value: PyDebugValue) {
    PyViewNumericContainerAction.showNumericViewer(notebookProject, value)
  }

  override fun execTableCommand(
    command: String,
    commandType: TableCommandType,
    tableCommandParameters: TableCommandParameters?
  ): String {
    val cmd = TableCommand.buildCommand(command, commandType, tableCommandParameters)

    // Table commands also pass their command type to the task, and the raw output is returned
    // without parsing.
    val executionResult = executeCommand(
      cmd,
      TableCommand::class.java,
      commandArgs = commandType,
      timeout = 15.seconds,
    )

    return executionResult
  }

  override fun execTableImageCommand(
    command: String,
    commandType: TableCommandType,
    tableCommandParameters: TableCommandParameters?
  ): String {
    val cmd = ImageCommand.buildCommand(command, commandType, tableCommandParameters)

    val executionResult = executeCommand(
      cmd,
      ImageCommand::class.java,
      commandArgs = commandType,
      timeout = 30.seconds,
    )

    return executionResult
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    // Served from the environment store's cached variables for this file; no kernel command is
    // run.
    return JupyterEnvironmentStore.getInstance(notebookProject).getFrameVariables(notebookFile.file)
  }

  /**
   * Source navigation, referrers and variable editing are not supported here: these methods return
   * null or do nothing.
   */
  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? {
    return null
  }

  override fun getSourcePositionForType(type: String?): XSourcePosition? {
    return null
  }

  override fun changeVariable(variable: PyDebugValue?, expression: String?) {
  }

  override fun getReferrersLoader(): PyReferrersLoader? {
    return null
  }

  override fun isSimplifiedView(): Boolean {
    return PyDebuggerSettings.getInstance().isSimplifiedView
  }

  override fun getUserTypeRenderersLink(typeRendererId: String): XDebuggerTreeNodeHyperlink {
    return ConfigureTypeRenderersHyperLink(typeRendererId, this.project)
  }

  /**
   * Null when the settings service is unavailable or no renderers apply, which keeps
   * loadValuesState from sending a renderer command.
   */
  private val userTypeRenderers: java.util.ArrayList<PyUserTypeRenderer>?
    get() {
      val renderersSettings = PyUserTypeRenderersSettings.getInstance() ?: return null
      return renderersSettings.applicableRenderers.takeIf { it.isNotEmpty() }
    }

  @RequiresBackgroundThread
  private fun <T : Any> executeCommand(
    command: String,
    commandClass: Class<T>,
    commandArgs: TableCommandType? = null,
    timeout: Duration,
  ): String = runBlockingMaybeCancellable{
    // The suspend submit is wrapped in runBlockingMaybeCancellable, which blocks the calling
    // background thread until the kernel replies or the timeout passes.
    val result = commandExecutor.submitAndWaitSuccessOutput(
      JupyterVarsFrameAccessorTask(
        command = command,
        commandClass = commandClass,
        commandArgs = commandArgs,
        notebookVirtualFile = notebookFile,
        project = notebookProject,
        timeout = timeout
      )
    )
    // Failures are only logged and then fall through to the empty-string result.
    result.onFailure { throwable ->
      thisLogger().warn("Failed to execute command:\n $command, Result: $result", throwable)
    }.onSuccess {
      // Only the last output is used: stream output is joined into one text, otherwise display
      // data is transformed, otherwise textForCopy is used, otherwise "".
      it.outputs.lastOrNull()?.let {
        return@runBlockingMaybeCancellable  (it as? JupyterStreamOutput)?.text?.joinToString(separator = "")
          ?: (it.json.get("data") as? ObjectNode)?.let { data -> JupyterVariableDisplayOutputTransformer.transformOutput(data) } ?: it.textForCopy ?: ""
      }
    }
    // Reached when the command failed or produced no outputs.
    return@runBlockingMaybeCancellable ""
  }

  // Keeps only the <xml>...</xml> part of the command output
  private fun extractXmlOnly(input: String): String {
    val startTag = "<xml>"
    val endTag = "</xml>"
    val startIndex = input.indexOf(startTag)
    // Example: for "abc<xml><var/></xml>tail", startIndex is 3 and endIndex is 14 + 6 = 20, so
    // "<xml><var/></xml>" is returned.
    val endIndex = input.indexOf(endTag) + endTag.length

    // Input without a start tag yields "", which loadValuesState treats as not yet loaded.
    return if (startIndex != -1 && endIndex >= startIndex) {
      input.substring(startIndex, endIndex)
    }
    else {
      ""
    }
  }
}
