/*
 * Answers the Python debugger's frame-accessor calls for one notebook by building a command string
 * for each request, running it through the project's vars command executor against this notebook's
 * file, and passing the raw output to JupyterVarsFrameParser. Most requests run through
 * executeCommandAndLogDuration or its table variant, which time the run and report it to the
 * statistics collector under the command's class. The only mutable state is the helpers flag. Only
 * loadValuesState reads and sets it, under its own lock, so setup commands keep being prepended
 * until a frame load returns XML. Source positions and referrers return null here, and variable
 * changes do nothing.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.stat.JupyterPyVarsFrameAccessorCollector
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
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
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.debugger.variablesview.usertyperenderers.ConfigureTypeRenderersHyperLink
import com.jetbrains.python.debugger.variablesview.usertyperenderers.PyUserNodeRenderer
import com.jetbrains.python.debugger.variablesview.usertyperenderers.PyUserTypeRenderersSettings
import com.jetbrains.python.debugger.variablesview.usertyperenderers.getTypeRenderer
import com.jetbrains.python.debugger.variablesview.usertyperenderers.loadTypeRendererChildren
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import kotlin.time.measureTimedValue

class JupyterVarsFrameAccessor(val notebookProject: Project, val notebookFile: BackedNotebookVirtualFile) :
  PyFrameAccessor {
  /**
   * Stays false until a frame batch yields XML, so that setup is retried on the next load after a
   * failure.
   */
  private var isHelpersInSysPathAdded: Boolean = false
  private val commandExecutor: PythonJupyterVarsCommandExecutor = PythonJupyterVarsCommandExecutor.getInstance(notebookProject)

  /**
   * Public raw entry point, which is neither timed nor reported, unlike the private wrappers
   * below.
   */
  fun executeCommand(command: String): String = commandExecutor.executeCommand(command, notebookFile)

  override fun getProject(): Project {
    return notebookProject
  }

  override fun evaluate(expression: String?, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    // A null expression fails before anything is sent to the kernel.
    if (expression == null) throw Exception("Expression is empty")
    val result = executeCommandAndLogDuration(
      EvaluateCommand.buildCommand(expression, doTrunc),
      EvaluateCommand::class.java
    )
    // Empty output raises JupyterExecutionException inside parseVar, and unparseable output raises
    // a generic Exception that carries the raw text.
    return JupyterVarsFrameParser.parseVar(result, this)
  }

  @Synchronized
  override fun loadValuesState(): XValueChildrenList? {
    val commands = ArrayList<String>()

    // The first load puts helper setup and the update policy ahead of the frame request in the
    // same batch. The flag is set once a batch has returned the frame, so a failed load resends
    // these commands and later calls don't.
    if (!isHelpersInSysPathAdded) {
      commands.add(
        JupyterDebugProcess.createHelpersCommand(
          project,
          notebookFile.file
        )
      )
      commands.add(UpdatePolicyCommand.buildCommand())
    }

    // The getter is re-read on every load and yields null when the settings are missing or no
    // renderer applies, and then no renderer command is sent.
    val userTypeRenderers = userTypeRenderers
    if (userTypeRenderers != null) {
      commands.add(SetTypeRenderersCommand.buildCommand(userTypeRenderers))
    }
    // The frame request goes last so that helpers, policy and renderers are in place before the
    // frame is read in the same run.
    commands.add(GetFrameCommand.buildCommand(ProcessDebugger.GROUP_TYPE.DEFAULT))
    // All commands run as one newline-joined execution, and only the first <xml>…</xml> span is
    // kept, which drops anything the earlier commands printed.
    val result = extractXmlOnly(executeCommandAndLogDuration(commands.joinToString("\n"), GetFrameCommand::class.java))
    if (result.isNotEmpty()) isHelpersInSysPathAdded = true
    return JupyterVarsFrameParser.parseFrameVars(result, null, this)
  }

  override fun loadSpecialVariables(groupType: ProcessDebugger.GROUP_TYPE?): XValueChildrenList? {
    // Any group other than SPECIAL, null included, requests the RETURN group.
    val isSpecial = groupType == ProcessDebugger.GROUP_TYPE.SPECIAL

    val result = executeCommandAndLogDuration(
      GetFrameCommand.buildCommand(if (isSpecial) ProcessDebugger.GROUP_TYPE.SPECIAL else ProcessDebugger.GROUP_TYPE.RETURN),
      GetFrameCommand::class.java
    )

    // Unlike loadValuesState, this output is parsed without extractXmlOnly trimming.
    val vars = JupyterVarsFrameParser.parseFrameVars(result, null, this)
    // Starts async value loading for the parsed list, and is skipped when parsing returned null.
    vars?.let { PyDebugValue.getAsyncValues(null, this, it) }
    return vars
  }

  override fun loadVariableDefaultView(pyDebugValue: PyDebugValue?): XValueChildrenList? {
    if (pyDebugValue == null) return XValueChildrenList()
    val name = GetVariableCommand.composeName(pyDebugValue)
    val offsetPrefixedName = "${pyDebugValue.offset}\t$name"
    // For example, offset 20 and composed name "df" send "20\tdf", while offset 0 sends just "df".
    val offsettedName = if (pyDebugValue.offset == 0) name else offsetPrefixedName
    val loadVariableCommand = LoadVariableCommand.buildCommand(offsettedName)
    val result = executeCommandAndLogDuration(loadVariableCommand, LoadVariableCommand::class.java)
    // Empty output is an error here, whereas non-empty but unparseable output only makes
    // parseFrameVars return null.
    if (result.isEmpty()) throw JupyterExecutionException(
      JupyterBundle.message(
        "jupyter.failed.to.load.variable",
        pyDebugValue.name
      )
    )
    return JupyterVarsFrameParser.parseFrameVars(result, pyDebugValue, this)
  }

  override fun getArrayItems(
    variable: PyDebugValue?,
    rowOffset: Int,
    colOffset: Int,
    rows: Int,
    cols: Int,
    format: String?
  ): ArrayChunk {
    if (variable == null) throw Exception("Array is null")
    val result = executeCommandAndLogDuration(
      ArrayCommand.buildCommand(variable, rowOffset, colOffset, rows, cols, format),
      ArrayCommand::class.java
    )
    return JupyterVarsFrameParser.parseArrayChunk(result, variable.name, this)
  }

  override fun loadAsyncVariablesValues(
    frame: XStackFrame?,
    pyAsyncValues: List<PyFrameAccessor.PyAsyncValue<String>>
  ) {
    val executionService = PyDebugValueExecutionService.getInstance(notebookProject)
    // The command runs as a task on the execution service, so this method returns before it is
    // sent, and results reach each value's callback instead.
    executionService.submitTask(this) {
      val result = executeCommandAndLogDuration(
        LoadAsyncVariablesCommand.buildCommand(pyAsyncValues),
        LoadAsyncVariablesCommand::class.java
      )
      // Results are paired with requests by position, so the output must list values in request
      // order.
      JupyterVarsFrameParser.parseAsyncValues(result, pyAsyncValues, this)
    }
  }

  override fun loadVariable(pyDebugValue: PyDebugValue?): XValueChildrenList? {
    if (pyDebugValue == null) return XValueChildrenList()

    // A matching user type renderer takes precedence over the default child listing.
    val renderer: PyUserNodeRenderer? = getTypeRenderer(pyDebugValue)

    return if (renderer != null) {
      this.loadTypeRendererChildren(pyDebugValue, renderer)
    }
    else {
      this.loadVariableDefaultView(pyDebugValue)
    }
  }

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

  override fun execTableCommand(
    command: String,
    tableCommandType: TableCommandType,
    tableCommandParameters: TableCommandParameters?
  ): String {
    // Table commands also report their tableCommandType to the collector.
    return executeCommandAndLogDurationWithAdditionalFields(
      TableCommand.buildCommand(
        command, tableCommandType, tableCommandParameters
      ), TableCommand::class.java,
      tableCommandType
    )
  }

  override fun execTableImageCommand(
    command: String,
    tableCommandType: TableCommandType,
    tableCommandParameters: TableCommandParameters?
  ): String {
    return executeCommandAndLogDurationWithAdditionalFields(
      ImageCommand.buildCommand(
        command, tableCommandType, tableCommandParameters
      ), ImageCommand::class.java,
      tableCommandType
    )
  }

  override fun executeUpdateLoadingPolicyCommand() {
    executeCommandAndLogDuration(UpdatePolicyCommand.buildCommand(), UpdatePolicyCommand::class.java)
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    // No command is run here, because the list comes from the runtime environment service for the
    // notebook's file.
    return notebookProject.service<JupyterRuntimeEnvService>().getXValueChildrenList(notebookFile.file)
  }

  private val userTypeRenderers: ArrayList<PyUserTypeRenderer>?
    private get() {
      val settings = PyUserTypeRenderersSettings.getInstance() ?: return null
      val renderSettings = settings.getApplicableRenderers()
      return if (renderSettings.isEmpty()) null else renderSettings
    }

  /**
   * Executes the command and reports its duration to the statistics collector.
   */
  private fun executeCommandAndLogDuration(
    commandLine: String,
    commandClass: Class<*>,
  ): String {
    // If executeCommand throws, nothing is logged and the exception propagates to the caller.
    val (stdOut, duration) = measureTimedValue { executeCommand(commandLine) }
    JupyterPyVarsFrameAccessorCollector.logCommandExecuted(commandClass, duration.inWholeMilliseconds)
    return stdOut
  }

  private fun executeCommandAndLogDurationWithAdditionalFields(
    commandLine: String,
    commandClass: Class<*>,
    commandArgs: TableCommandType,
  ): String {
    val (stdOut, duration) = measureTimedValue { executeCommand(commandLine) }
    JupyterPyVarsFrameAccessorCollector.logCommandWithArgumentsExecuted(commandClass, commandArgs, duration.inWholeMilliseconds)
    return stdOut
  }

  override fun showNumericContainer(value: PyDebugValue) {
    PyViewNumericContainerAction.showNumericViewer(notebookProject, value)
  }

  override fun isSimplifiedView(): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView

  override fun getUserTypeRenderersLink(typeRendererId: String): XDebuggerTreeNodeHyperlink {
    return ConfigureTypeRenderersHyperLink(typeRendererId, notebookProject)
  }

  /**
   * Uses the first occurrence of each tag. For example, "log\n<xml>a</xml>" gives start 4 and end
   * 9+6=15, which returns "<xml>a</xml>". Output with no start tag gives "".
   */
  private fun extractXmlOnly(input: String): String {
    val startTag = "<xml>"
    val endTag = "</xml>"
    val start = input.indexOf(startTag)
    val end = input.indexOf(endTag) + endTag.length
    return if (start != -1 && end >= start) {
      input.substring(start, end)
    }
    else {
      ""
    }
  }

}
