/*
 * Builds target-aware command lines that run a Jupyter module (start a server or list running
 * ones) through a Python SDK on a local, WSL or other target environment. The public entry points
 * pick the SDK, port and extra arguments, then funnel into one private builder that fills a
 * PythonModuleExecution with parameters, environment variables and port bindings. Parameters are
 * lazy functions of the TargetEnvironment, so mergeContradictoryParameters wraps them to drop
 * earlier conflicting options once they resolve. Port bindings are added to the request before
 * prepareEnvironment is called, since the environment is created from the request. For remote
 * targets without a fixed port, a short Python probe on the target picks a free port first.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.target.PersistentTargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicatorAdapter
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.execution.target.value.TargetEnvironmentFunctions
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.execution.wsl.target.WslTargetEnvironmentConfiguration
import com.intellij.execution.wsl.target.WslTargetEnvironmentRequest
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.EnvironmentUtil
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.python.run.PythonCommandLineState
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.run.PythonModuleExecution
import com.jetbrains.python.run.PythonScripts
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.configureBuilderToRunPythonOnTarget
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlin.math.abs
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.VisibleForTesting

/**
 * Binding to port 0 makes the OS choose a free port; the script prints it and closes the socket,
 * so the port is free again when Jupyter binds it.
 */
@Language("Python")
private const val FREE_PORT_PYTHON_SNIPPET: String = """
import socket
s = socket.socket(socket.AF_INET)
s.bind(('127.0.0.1', 0))
_, listen_port = s.getsockname()
s.close()
print(listen_port)
"""

/**
 * Logs under the JupyterCommand class category; its debug level also decides whether --debug is
 * passed to the server.
 */
private val LOG: Logger = Logger.getInstance(JupyterCommand::class.java)

fun createJupyterStartCommandLine(
  request: TargetEnvironmentRequest,
  progressIndicator: ProgressIndicator,
  managedServerConfiguration: JupyterManagedServerConfiguration,
  settings: ClassicManagedServerJupyterModuleConnectionSettings?,
  pythonSdk: Sdk?,
  project: Project?,
): Pair<TargetEnvironment, TargetedCommandLine> {
  // The module comes from the managed configuration and is used for target uploads, PYTHONPATH and
  // SDK fallback, even when a project is passed separately.
  val module = managedServerConfiguration.module
  PythonScripts.ensureProjectSdkAndModuleDirsAreOnTarget(request, module.project, module)

  val parameters = ArrayList<String>()

  if (LOG.isDebugEnabled) {
    // Placed first, so a later --log-level or --NotebookApp.log_level from the settings
    // deactivates it during merging.
    parameters.add("--debug")
  }

  val jupyterModuleArgument = when (settings) {
    is LegacyManagedServerJupyterModuleConnectionSettings -> {
      parameters += settings.commandLineParameters()
      "notebook"
    }
    is ExtendedManagedServerJupyterModuleConnectionSettings -> {
      // The default "notebook --no-browser" argv is swapped for the SDK-detected default command
      // when an SDK is known.
      var args = settings.argv
      if (args == "notebook --no-browser" && pythonSdk != null) {
        args = JupyterManagementUtils.detectDefaultCommand(project, pythonSdk)
      }
      parameters += ProgramParametersConfigurator.expandMacrosAndParseParameters(args)
      // The first token not starting with '-' is taken out and becomes the module argument; for
      // "lab --port=9000" the module is "lab" and parameters keep "--port=9000". With no such
      // token, "notebook" is used.
      val moduleArgIdx = parameters.indexOfFirst { !it.startsWith("-") }
      if (moduleArgIdx != -1) {
        parameters.removeAt(moduleArgIdx)
      }
      else {
        "notebook"
      }
    }
    null -> "notebook"
  }

  val workDirectory = managedServerConfiguration.workingDirectory
  // With no settings, an empty name or an empty home path, the module SDK is used, then the
  // project SDK; a named SDK that cannot be found throws.
  val sdk: Sdk? = when (settings) {
    null ->
      module.pythonSdk ?: module.project.pythonSdk
    is ExtendedManagedServerJupyterModuleConnectionSettings ->
      when {
        settings.sdkName.isEmpty() ->
          module.pythonSdk ?: module.project.pythonSdk
        else ->
          PythonSdkUtil.findSdkByKey(settings.sdkName) ?: error("Invalid Python SDK ${settings.sdkName}")
      }
    is LegacyManagedServerJupyterModuleConnectionSettings ->
      when {
        settings.sdkHomePath.isNullOrEmpty() ->
          module.pythonSdk ?: module.project.pythonSdk
        else ->
          ProjectJdkTable.getInstance().createSdk("Temporary Python SDK for ${settings.sdkHomePath}", PythonSdkType.getInstance())
            .apply { sdkModificator.also { sdkModificator -> sdkModificator.homePath = settings.sdkHomePath }.commitChanges() }
      }
  }

  // For extended settings the port is read from the parsed arguments, so "--port=8890" or
  // "--NotebookApp.port 8890" gives 8890; a non-numeric value gives null.
  val port: Int? = when (settings) {
    null -> null
    is ExtendedManagedServerJupyterModuleConnectionSettings ->
      searchCmdArgValue(parameters, "--port")?.toIntOrNull()
    is LegacyManagedServerJupyterModuleConnectionSettings ->
      settings.port
  }

  val command = JupyterCommand.Start(port)

  // Only extended settings carry extra environment variables; they are applied after the inherited
  // environment and locale variables, so they override both.
  val environmentVariables = when (settings) {
    is ExtendedManagedServerJupyterModuleConnectionSettings -> settings.environmentVariables
    is LegacyManagedServerJupyterModuleConnectionSettings, null -> emptyMap()
  }

  return jupyterTargetedCommandLine(request, progressIndicator, sdk, workDirectory, command,
                                    parameters, jupyterModuleArgument, environmentVariables, module, project)
}

/**
 * Runs "<module> list" with no working directory and no module, so no module PYTHONPATH is added.
 */
fun jupyterListTargetedCommandLine(
  request: TargetEnvironmentRequest,
  progressIndicator: ProgressIndicator,
  sdk: Sdk,
  jupyterModuleArgument: String,
  project: Project,
): Pair<TargetEnvironment, TargetedCommandLine> {
  return jupyterTargetedCommandLine(request, progressIndicator, sdk, null,
                                    JupyterCommand.List, jupyterModuleArgument = jupyterModuleArgument, project = project)
}

/**
 * Start variant with no module or project: PYTHONPATH from a module and the helper packages are
 * both skipped.
 */
fun jupyterStartTargetedCommandLine(
  request: TargetEnvironmentRequest,
  progressIndicator: ProgressIndicator,
  sdk: Sdk,
  workDirectory: String?,
  port: Int? = null,
  commandParameters: List<String> = emptyList(),
  jupyterModuleArgument: String = "notebook",
  additionalEnv: Map<String, String> = emptyMap(),
): Pair<TargetEnvironment, TargetedCommandLine> {
  return jupyterTargetedCommandLine(request, progressIndicator, sdk, workDirectory,
                                    JupyterCommand.Start(port), commandParameters, jupyterModuleArgument, additionalEnv, null, null)
}

@Suppress("UnstableApiUsage")
private fun jupyterTargetedCommandLine(
  request: TargetEnvironmentRequest,
  progressIndicator: ProgressIndicator,
  sdk: Sdk?,
  workDirectory: String?,
  command: JupyterCommand,
  commandParameters: List<String> = emptyList(),
  jupyterModuleArgument: String = "notebook",
  additionalEnv: Map<String, String> = emptyMap(),
  module: Module? = null,
  project: Project?,
): Pair<TargetEnvironment, TargetedCommandLine> {
  val commandLineBuilder = PythonModuleExecution().apply {
    // The local path is turned into a value resolved against the target, so it maps onto the
    // target's copy of the directory.
    this.workingDir = workDirectory?.let { Path.of(it) }?.let { TargetEnvironmentFunctions.getTargetEnvironmentValueForLocalPath(it) }
    moduleName = jupyterModuleArgument
    // When a working directory is set, a parameter built from it is added before all others.
    parameters.addIfNotNull(workingDir?.andThen { JupyterServerCommandsJupyterTargetedCommandLinePythonModuleExecutionClosure1x3(it) })

    when (command) {
      JupyterCommand.List -> {
        parameters.add(TargetEnvironmentFunctions.constant("list"))
      }
      is JupyterCommand.Start -> {
        parameters.add(TargetEnvironmentFunctions.constant("--no-browser"))
        val remotePort = when {
          // Local requests and explicit ports use command.port as given (null means no binding);
          // remote requests without a port probe the target for a free one and pass it as --port.
          request is LocalTargetEnvironmentRequest || command.port != null -> command.port
          else -> obtainRandomRemotePort(request, sdk, progressIndicator).also {
            parameters.add(TargetEnvironmentFunctions.constant("--port=$it"))
          }
        }
        if (remotePort != null) {
          // The binding is added to the request here, before prepareEnvironment further down, so
          // the environment forwards this port.
          request.targetPortBindings.add(TargetEnvironment.TargetPortBinding(null, remotePort))
          if (request !is LocalTargetEnvironmentRequest) {
            // With no retries the server fails rather than moving to another port that the binding
            // does not cover.
            parameters.add(TargetEnvironmentFunctions.constant("--NotebookApp.port_retries=0"))
          }
        }
      }
    }

    /*WSL*/
    if (request is WslTargetEnvironmentRequest && sdk != null) {
      // On WSL the server is told to listen on the distribution's IP address when it can be
      // resolved; otherwise no --ip is added.
      getWslTargetConfiguration(sdk)?.distribution?.wslIpAddress?.hostAddress?.also {
        parameters.add(TargetEnvironmentFunctions.constant("--ip=${it}"))
      }
    }

    // Caller parameters come after the generated ones, so in a collision the caller's value
    // survives the merge.
    parameters += commandParameters.map { TargetEnvironmentFunctions.constant(it) }

    // merge contradictory parameters such as --NotebookApp.log_level and --log-level
    val newParameters = mergeContradictoryParameters(parameters.toList())
    // The builder's parameter list is replaced in place by the wrapped functions, one per original
    // entry.
    parameters.clear()
    parameters.addAll(newParameters)

    if (request is LocalTargetEnvironmentRequest) {
      // Only local runs inherit the IDE process environment; remote targets get just the variables
      // set below.
      for ((key, value) in EnvironmentUtil.getEnvironmentMap()) {
        envs[key] = TargetEnvironmentFunctions.constant(value)
      }
    }

    // Locale variables are set after the inherited environment so they override it, and before
    // additionalEnv so caller values override them.
    envs["LC_ALL"] = TargetEnvironmentFunctions.constant("en_US.UTF-8")
    envs["LANG"] = TargetEnvironmentFunctions.constant("en_US.UTF-8")
    envs["LANGUAGE"] = TargetEnvironmentFunctions.constant("")

    for ((key, value) in additionalEnv) {
      envs[key] = TargetEnvironmentFunctions.constant(value)
    }
    if (module != null && sdk != null) {
      val pythonPathList = PythonCommandLineState.collectPythonPath(module, sdk.homePath, true, true, false)
        .mapNotNull { path ->
          try {
            Path.of(path)
          }
          catch (err: Exception) {
            LOG.warn("Invalid path `$path`", err)
            null
          }
        }
        .map { TargetEnvironmentFunctions.targetPath(it) }
      // Any PYTHONPATH already present (inherited or from additionalEnv) comes first, then the
      // module paths, joined with the target platform's separator.
      envs["PYTHONPATH"] = PythonScripts.joinToPathValue(
        listOfNotNull(envs["PYTHONPATH"]) + pythonPathList, request.targetPlatform
      )
    }
    if (request is LocalTargetEnvironmentRequest) {
      // Set last, so this PATH replaces any PATH supplied earlier by the inherited environment or
      // additionalEnv.
      val prioritizedPath = sdk?.homePath?.let { prioritizedPath(jupyterModuleArgument, it) }
      if (prioritizedPath != null) {
        envs[if (SystemInfo.isWindows) "Path" else "PATH"] = TargetEnvironmentFunctions.constant(prioritizedPath)
      }
    }
  }

  // Helper packages are added to PYTHONPATH only when both an SDK and a project are known.
  if (sdk != null && project != null) {
    val helpersAware = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(sdk, project)
    PythonScripts.applyHelperPackageToPythonPath(commandLineBuilder, listOf(JupyterDebugLibs.getPythonHelper(), JupyterDebugLibs.getJupyterHelper()), helpersAware)
  }

  // Preparing the environment after the builder block means every port binding added above is
  // already in the request.
  val environment = request.prepareEnvironment(TargetProgressIndicatorAdapter(progressIndicator))
  val targetedCommandLine = PythonScripts.buildTargetedCommandLine(commandLineBuilder, environment, sdk, emptyList(), false)

  return environment to targetedCommandLine
}

// marker for parameters dropped while merging contradictory ones
private const val DEACTIVATED = "\\xdc'S>\\x02\\x03%\\x14\\xee\\xc0\\xa1`\\xcb\\r\\xf0\\x95"

/**
 * Returns one wrapper per input, in the same order. The first wrapper applied stores its own list
 * in the shared reference via compareAndExchange (which returns null to it) and fills that list by
 * resolving every input. Later calls get the stored list back and only index into it. Because
 * sanitizeParameters replaces dropped entries with the marker instead of removing them, index i
 * still belongs to input i. For example, ["--debug", "--log-level", "INFO"] resolves to [marker,
 * "--log-level", "INFO"].
 */
@VisibleForTesting
fun mergeContradictoryParameters(suspectedParameterFns: List<Function<TargetEnvironment, String>>): List<Function<TargetEnvironment, String>> {
  // the first evaluated function resolves all parameters, the others reuse the shared result
  val resolvedParameterFnsRef = AtomicReference<List<String>?>(null)
  return suspectedParameterFns.indices.map { index ->
    object : Function<TargetEnvironment, String> {
      override fun apply(targetEnvironment: TargetEnvironment): String {
        val visitedParameters = ArrayList<String>()
        val resolvedParameters = resolvedParameterFnsRef.compareAndExchange(null, visitedParameters)
          ?: sanitizeParameters(targetEnvironment, suspectedParameterFns, visitedParameters)
        return resolvedParameters[index]
      }

      override fun toString(): String = "[mergeContradictoryParameters] ${suspectedParameterFns[index]}"
    }
  }
}

/**
 * Finds the last argument in the same collision group as arg (or equal to it when arg has no
 * group) and returns the part after '=' or else the next element. For ["--port", "8888",
 * "--NotebookApp.port=9000"] with "--port" the result is "9000"; a trailing flag with nothing
 * after it gives null.
 */
@VisibleForTesting
fun searchCmdArgValue(parameters: List<String>, arg: String): String? {
  val group = getJupyterNotebookCollidingGroup(arg)
  val idx = when (group) {
    null -> parameters.indexOfLast { it == arg }
    else -> parameters.indexOfLast { getJupyterNotebookCollidingGroup(it) == group }
  }
  return when {
    idx < 0 -> null
    parameters[idx].contains('=') -> parameters[idx].substringAfter('=')
    idx + 1 < parameters.size -> parameters[idx + 1]
    else -> null
  }
}

/**
 * Walks parameters in order. Each new non-marker parameter deactivates every earlier one in its
 * collision group; for positive groups, which take a value, an earlier form without '=' also loses
 * the following element (its value). Example: ["--log-level", "DEBUG",
 * "--NotebookApp.log_level=INFO"] becomes [marker, marker, "--NotebookApp.log_level=INFO"]. The
 * list keeps its length.
 */
private fun sanitizeParameters(
  targetEnvironment: TargetEnvironment,
  suspectedParameterFns: List<Function<TargetEnvironment, String>>,
  visitedParameters: MutableList<String>,
): List<String> {
  for (newParameterFn in suspectedParameterFns) {
    val newParam = newParameterFn.apply(targetEnvironment)

    if (newParam != DEACTIVATED) {
      for ((visitedParamIdx, visitedParam) in visitedParameters.withIndex()) {
        if (visitedParam == DEACTIVATED) {
          continue
        }
        val visitedParamGroup = argumentsCollisionGroup(visitedParam, newParam)
        if (visitedParamGroup != 0) {
          visitedParameters[visitedParamIdx] = DEACTIVATED

          if (visitedParamGroup > 0 && !visitedParam.contains('=') && visitedParamIdx + 1 < visitedParameters.size) {
            visitedParameters[visitedParamIdx + 1] = DEACTIVATED
          }
        }
      }
    }
    visitedParameters.add(newParam)
  }
  return visitedParameters
}

/**
 * Returns the earlier argument's group, so its sign decides whether a value is dropped with it: an
 * earlier --debug (-1) goes alone, while an earlier "--log-level" (1) followed by a later --debug
 * also loses its value.
 */
private fun argumentsCollisionGroup(leftArg: String, rightArg: String): Int {
  val leftGroup = getJupyterNotebookCollidingGroup(leftArg) ?: return 0
  val rightGroup = getJupyterNotebookCollidingGroup(rightArg) ?: return 0
  if (abs(leftGroup) == abs(rightGroup)) {
    return leftGroup
  }
  return 0
}

/**
 * Options that override each other share an absolute group number; positive groups take a value,
 * while negative ones (--debug, --no-browser) are flags, so no following value is removed with
 * them.
 */
private fun getJupyterNotebookCollidingGroup(arg: String): Int? {
  return when {
    isCmdArgWithPrefix(arg, "--NotebookApp.log_level") ||
      isCmdArgWithPrefix(arg, "--log-level") -> 1
    isCmdArgWithPrefix(arg, "--debug") -> -1
    isCmdArgWithPrefix(arg, "--KernelApp.log-level") -> 2
    isCmdArgWithPrefix(arg, "--notebook-dir") -> 3
    isCmdArgWithPrefix(arg, "--no-browser") -> -4
    isCmdArgWithPrefix(arg, "--port") ||
      isCmdArgWithPrefix(arg, "--NotebookApp.port") -> 5
    isCmdArgWithPrefix(arg, "--ip") ||
      isCmdArgWithPrefix(arg, "--NotebookApp.ip") -> 6
    else -> null
  }
}

/**
 * Matches the exact option or the option followed by '=', so "--port" matches "--port=1" but not
 * "--ports".
 */
private fun isCmdArgWithPrefix(s: String, prefix: String) = with(prefix) {
  s.startsWith(this) && (s.length == this.length || s[this.length] == '=')
}

/**
 * Returns the WSL configuration only when the SDK's additional data is target-aware and its target
 * is WSL; otherwise null.
 */
private fun getWslTargetConfiguration(sdk: Sdk): WslTargetEnvironmentConfiguration? {
  val configuration = (sdk.sdkAdditionalData as? PyTargetAwareAdditionalData)?.targetEnvironmentConfiguration
  return when (configuration) {
    is WslTargetEnvironmentConfiguration -> configuration
    else -> null
  }
}

/**
 * Only persistent target configurations are probed; all other cases return 32001 without running
 * anything. The probe uses a duplicated request with all port bindings and volumes cleared, runs
 * the snippet through the SDK's interpreter with a 5000 ms limit (destroying the process on
 * timeout), and returns the printed number when the exit code is 0. Otherwise it logs stdout and
 * stderr and returns 32001. The probe environment is always shut down.
 */
private fun obtainRandomRemotePort(request: TargetEnvironmentRequest, sdk: Sdk?, progressIndicator: ProgressIndicator): Int {
  val configuration = request.configuration
  if (configuration is PersistentTargetEnvironmentConfiguration) {
    val (targetEnvironment, builder) = request.duplicate().run {
      localPortBindings.clear()
      targetPortBindings.clear()
      downloadVolumes.clear()
      uploadVolumes.clear()
      prepareEnvironment(TargetProgressIndicatorAdapter(progressIndicator)) to TargetedCommandLineBuilder(this)
    }
    try {
      if (sdk != null) {
        sdk.configureBuilderToRunPythonOnTarget(builder)
      }
      builder.addParameter("-c")
      builder.addParameter(FREE_PORT_PYTHON_SNIPPET)
      val commandLine = builder.build()
      val process = targetEnvironment.createProcess(commandLine, progressIndicator)
      val output = CapturingProcessHandler(process, null, commandLine.toString()).runProcess(5000, true)
      output.takeIf { it.exitCode == 0 }?.stdout?.trim()?.toIntOrNull()?.also {
        return it
      }
      LOG.error("Failed to get a free remote port for listening on $configuration using $sdk, exit code ${output.exitCode}",
                Attachment("stdout.txt", output.stdout),
                Attachment("stderr.txt", output.stderr))
    }
    finally {
      targetEnvironment.shutdown()
    }
    return 32001
  }
  else {
    return 32001
  }
}

/**
 * Looks next to the interpreter for jupyter-<module> (".exe" on Windows): for "/venv/bin/python"
 * with "lab" it checks /venv/bin, /venv/bin/bin and /venv/bin/../bin for jupyter-lab. The first
 * directory containing it has its entries removed from the current PATH and is put first; null
 * when nothing is found.
 */
private fun prioritizedPath(jupyterModuleArgument: String, sdkHomePath: String): String? {
  val possibleSiblingPaths = if (SystemInfo.isWindows) listOf(".", "Scripts") else listOf(".", "bin", "../bin")
  val exeFile = "jupyter-" + jupyterModuleArgument + if (SystemInfo.isWindows) ".exe" else ""
  val preferredPath = possibleSiblingPaths
                        .mapNotNull { Paths.get(sdkHomePath).parent?.resolve(it) }
                        .firstOrNull { PathEnvironmentVariableUtil.findInPath(exeFile, it.toString(), null) != null }
                      ?: return null
  val actualPath = PathEnvironmentVariableUtil.getPathDirs(PathEnvironmentVariableUtil.getPathVariableValue() ?: "")
  actualPath.removeIf {
    try {
      Files.isSameFile(preferredPath, Paths.get(it))
    }
    catch (ignored: Throwable) {
      // Entries that cannot be compared (for example a missing directory) are kept.
      false
    }
  }
  actualPath.add(0, preferredPath.toString())
  return actualPath.joinToString(separator = File.pathSeparator)
}
