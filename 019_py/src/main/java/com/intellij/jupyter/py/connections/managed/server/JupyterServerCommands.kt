/*
 * Builds the targeted command lines that start Jupyter, or run its `list` subcommand, through an
 * IDE Python SDK on local, WSL or other target environments. The public entry points pass a
 * `JupyterCommand` to `jupyterTargetedCommandLine`, which assembles a `PythonModuleExecution` with
 * parameters, environment variables, PYTHONPATH and port bindings, then prepares the environment
 * and builds the command line. Parameters go through `mergeContradictoryParameters` last, so a
 * later option that clashes with an earlier one wins; the clash groups come from
 * `getJupyterNotebookCollidingGroup`. For remote targets with no port given, a free port is first
 * found by running a short Python snippet in a temporary copy of the target environment.
 */
package com.intellij.jupyter.py.connections.managed.server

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
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.EnvironmentUtil
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.python.console.PydevConsoleRunnerUtil
import com.jetbrains.python.run.PythonCommandLineState
import com.jetbrains.python.run.PythonModuleExecution
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.run.PythonScripts
import com.jetbrains.python.run.applyHelperPackageToPythonPath
import com.jetbrains.python.run.buildTargetedCommandLine
import com.jetbrains.python.sdk.configureBuilderToRunPythonOnTarget
import com.jetbrains.python.sdk.getPythonSdk
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlin.math.abs

/**
 * Logger keyed to `JupyterCommand`, used for invalid PYTHONPATH entries and failed remote port
 * probes.
 */
private val LOG = logger<JupyterCommand>()
/**
 * Binds a socket on loopback to port 0 so the OS picks a free port, then prints that port number
 * as the only stdout output parsed by `obtainRandomRemotePort`.
 */
@Language("Python")
private const val FREE_PORT_PYTHON_SNIPPET = """
import socket
s = socket.socket(socket.AF_INET)
s.bind(('127.0.0.1', 0))
_, listen_port = s.getsockname()
s.close()
print(listen_port)
"""

/**
 * Returns the WSL configuration only when the SDK's additional data is target-aware and its target
 * is WSL; any other SDK yields null.
 */
private fun getWslTargetConfiguration(sdk: Sdk): WslTargetEnvironmentConfiguration? {
    return (sdk.sdkAdditionalData as? PyTargetAwareAdditionalData)
        ?.targetEnvironmentConfiguration
        as? WslTargetEnvironmentConfiguration
}

/**
 * The address of the WSL distribution a WSL SDK runs in, or null for other SDKs or when it is not
 * known.
 */
fun Sdk.getWslIpAddress(): String? = getWslTargetConfiguration(this)?.distribution?.wslIpAddress?.hostAddress

/**
 * Generates the targeted command line for launching Jupyter based on the provided run configuration.
 */
fun createJupyterStartCommandLine(
    jupyterApp: String,
    request: TargetEnvironmentRequest,
    progressIndicator: ProgressIndicator,
    managedServerConfiguration: JupyterRuntimeManagedServerInfo,
    settings: JupyterManagedServerConfig?,
    project: Project,
): Pair<TargetEnvironment, TargetedCommandLine> {
    // A null settings object fails here with an IllegalArgumentException; after this check
    // `settings` is smart-cast to non-null for the rest of the function.
    require(settings != null) {
        "Settings should be of type ${JupyterManagedServerConfig::class.simpleName}, but got ${settings?.javaClass?.simpleName}"
    }

    val module = managedServerConfiguration.module
    // Registers the project SDK and module directories with the request before the environment is
    // prepared at the end of `jupyterTargetedCommandLine`.
    PythonScripts.ensureProjectSdkAndModuleDirsAreOnTarget(request, module.project, module)
    // Leading `notebook` or `jupyter` words are dropped so the remaining arguments can be passed
    // straight to the Jupyter module.
    val params = extractRunParams(settings)
    val workingDirectory = managedServerConfiguration.workingDirectory
    // Prefers the module's Python SDK and falls back to the project's; both may be null, which the
    // callee accepts.
    val pythonSdk = module.getPythonSdk() ?: module.project.getPythonSdk()
    // Takes the last `--port`-group value from the user arguments, e.g. `--port 8888` or
    // `--NotebookApp.port=8888` gives 8888; a non-numeric value becomes null, and a remote target
    // then gets a probed port.
    val port = searchCmdArgValue(params, "--port")?.toIntOrNull()
    return jupyterTargetedCommandLine(
        request,
        progressIndicator,
        pythonSdk,
        workingDirectory,
        JupyterCommand.Start(port),
        commandParameters = params,
        jupyterModuleArgument = jupyterApp,
        additionalEnv = settings.environmentVariables,
        module = module,
        project = project,
    )
}

/**
 * Macros in `argv` are expanded and the string is split into arguments; only the first argument is
 * checked, so `["jupyter", "notebook", "--port=1"]` becomes `["notebook", "--port=1"]`.
 */
internal fun extractRunParams(settings: JupyterManagedServerConfig): List<String> {
    val originalParams = ProgramParametersConfigurator.expandMacrosAndParseParameters(settings.argv)
    return if (setOf("notebook", "jupyter").contains(originalParams.firstOrNull())) originalParams.drop(1) else originalParams
}

/**
 * Generates the targeted command line for launching Jupyter with the specified parameters.
 *
 * @param request server environment.
 * @param sdk Python SDK to use for running the subprocess.
 * @param workDirectory current working directory for the subprocess.
 * @param port TCP port to listen to.
 * @param commandParameters custom Jupyter app parameters.
 * @param jupyterModuleArgument Jupyter python module name.
 * @param additionalEnv additional environment variables.
 * @return A pair containing a [TargetEnvironment] and a [TargetedCommandLine] for launching the targeted Jupyter with the specified parameters.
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
): Pair<TargetEnvironment, TargetedCommandLine> = jupyterTargetedCommandLine(
    request, progressIndicator, sdk,
    workDirectory, JupyterCommand.Start(port),
    commandParameters = commandParameters,
    jupyterModuleArgument = jupyterModuleArgument,
    additionalEnv = additionalEnv,
    project = null,
)

/**
 * Generates the targeted command line for launching Jupyter with the specified parameters.
 *
 * @param request server environment.
 * @param sdk Python SDK to use for running the subprocess.
 * @param workDirectory current working directory for the subprocess.
 * @param command Jupyter application subcommand.
 * @param commandParameters custom Jupyter app parameters.
 * @param jupyterModuleArgument Jupyter python module name.
 * @param additionalEnv additional environment variables.
 * @param module project module to use for resolving import paths.
 * @return A pair containing a [TargetEnvironment] and a [TargetedCommandLine] for launching the targeted Jupyter with the specified parameters.
 */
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
    // Parameters are added in a fixed order (working dir, subcommand options, WSL ip, user
    // arguments) because the merge step below keeps the later of two clashing options.
    val execution = PythonModuleExecution()
    // A null working directory leaves `workingDir` unset, so no working-directory parameter is
    // added on the next line either.
    execution.workingDir = workDirectory?.let {
        TargetEnvironmentFunctions.getTargetEnvironmentValueForLocalPath(Path.of(it))
    }
    execution.moduleName = jupyterModuleArgument
    // Only when a working directory was set does this add one parameter, derived from it through
    // `JupyterServerCommandsJupyterTargetedCommandLinePythonModuleExecutionClosure1x3`.
    execution.parameters.addIfNotNull(execution.workingDir?.andThen { JupyterServerCommandsJupyterTargetedCommandLinePythonModuleExecutionClosure1x3(it) })
    when (command) {
        JupyterCommand.List -> {
            execution.parameters.add(TargetEnvironmentFunctions.constant("list"))
        }
        is JupyterCommand.Start -> {
            execution.parameters.add(TargetEnvironmentFunctions.constant("--no-browser"))
            // Only non-local targets with no explicit port are probed; a local start without a
            // port passes null and adds no binding.
            val port = if (request !is LocalTargetEnvironmentRequest && command.port == null) {
                obtainRandomRemotePort(request, sdk, progressIndicator = progressIndicator).also {
                    execution.parameters.add(TargetEnvironmentFunctions.constant("--port=$it"))
                }
            } else {
                command.port
            }
            if (port != null) {
                // Binds the chosen port on the target side so the prepared environment can expose
                // it.
                request.targetPortBindings.add(TargetEnvironment.TargetPortBinding(null, port))
                if (request !is LocalTargetEnvironmentRequest) {
                    // Jupyter's port retries are turned off for remote targets so the server fails
                    // rather than listening on a port other than the bound one.
                    execution.parameters.add(TargetEnvironmentFunctions.constant("--NotebookApp.port_retries=0"))
                }
            }
        }
    }
    // For WSL, Jupyter listens on the distribution's own address; if that address is unknown no
    // `--ip` is added.
    if (request is WslTargetEnvironmentRequest && sdk != null) {
        getWslTargetConfiguration(sdk)?.distribution?.wslIpAddress?.hostAddress?.let {
            execution.parameters.add(TargetEnvironmentFunctions.constant("--ip=$it"))
        }
    }
    execution.parameters.addAll(commandParameters.map { TargetEnvironmentFunctions.constant(it) })
    // The merged functions replace the originals in place; clashing earlier entries resolve to the
    // marker string instead of their own value.
    val newParameters = mergeContradictoryParameters(execution.parameters.toList())
    execution.parameters.clear()
    execution.parameters.addAll(newParameters)
    execution.envs.run {
        // A local Jupyter process gets the whole IDE environment
        if (request is LocalTargetEnvironmentRequest) {
            // Only a local process inherits the IDE environment; remote targets get just the
            // variables set below.
            for ((key, value) in EnvironmentUtil.getEnvironmentMap()) {
                put(key, TargetEnvironmentFunctions.constant(value))
            }
        }
        // Force a UTF-8 locale
        put("LC_ALL", TargetEnvironmentFunctions.constant("en_US.UTF-8"))
        put("LANG", TargetEnvironmentFunctions.constant("en_US.UTF-8"))
        // LANGUAGE is set to an empty string, leaving LC_ALL and LANG to decide the locale.
        put("LANGUAGE", TargetEnvironmentFunctions.constant(""))

        // The user's variables are copied and given the encoding settings before being put, so
        // they are written after the locale values and replace them on a matching key.
        val pythonEncodingEnvs = additionalEnv.toMutableMap()
        PydevConsoleRunnerUtil.setCorrectStdOutEncoding(pythonEncodingEnvs)
        for ((key, value) in pythonEncodingEnvs) {
            put(key, TargetEnvironmentFunctions.constant(value))
        }
    }
    if (module != null && sdk != null) {
        val pythonPathFromModule =
            PythonCommandLineState.collectPythonPath(module, sdk.homePath, true, true, false)
                .mapNotNull {
                    // Entries that are not valid paths are logged and skipped instead of failing
                    // the whole launch.
                    try {
                        Path.of(it)
                    }
                    catch (err: Exception) {
                        LOG.warn("Invalid path `$it`", err)
                        null
                    }

                }
                    .map(TargetEnvironmentFunctions::targetPath)
        // An existing PYTHONPATH value stays first, and the module's paths follow it, joined with
        // the target platform's separator.
        execution.envs["PYTHONPATH"] = PythonScripts.joinToPathValue(
            listOfNotNull(execution.envs["PYTHONPATH"]) + pythonPathFromModule,
            request.targetPlatform
        )
    }

    // Put the directory holding the SDK's Jupyter executable first in PATH
    if (request is LocalTargetEnvironmentRequest && sdk != null) {
        // Runs only when a `jupyter-<module>` executable is found next to the SDK's interpreter;
        // otherwise PATH keeps its inherited value.
        sdk.homePath?.let { prioritizedPath(jupyterModuleArgument, it) }?.let {
            // Windows uses the `Path` key for the variable, other systems use `PATH`.
            execution.envs[if (com.intellij.openapi.util.SystemInfo.isWindows) "Path" else "PATH"] =
                TargetEnvironmentFunctions.constant(it)
        }
    }

    if (sdk != null && project != null) {
        val helpersAware = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(sdk, project)
        val jupyterHelper = JupyterDebugLibs.getJupyterHelper()
        // A blank Jupyter helper path is left out; the Python helper is always included when
        // non-null.
        val pydevLibs = listOfNotNull(JupyterDebugLibs.getPythonHelper(), jupyterHelper.takeIf { it.isNotBlank() })
        execution.applyHelperPackageToPythonPath(pydevLibs, helpersAware)
    }

    // The environment is prepared only after all port bindings and uploads have been added to the
    // request.
    val environment = request.prepareEnvironment(TargetProgressIndicatorAdapter(progressIndicator))
    val targetedCommandLine =
        execution.buildTargetedCommandLine(environment, sdk, emptyList<String>(), false)
    return environment to targetedCommandLine
}

/**
 * Returns one wrapper per input function; all wrappers share a single resolution, so the first
 * `apply` evaluates every original function once and later calls read the cached list by index.
 * `compareAndExchange` stores the empty list and returns null for the first caller, which then
 * fills that same stored list through `sanitizeParameters`; later callers get the stored list
 * back. The originals, not the wrappers, are evaluated, so there is no recursion. Example:
 * `["--port=1", "--no-browser", "--port=2"]` resolves to `[marker, "--no-browser", "--port=2"]`.
 */
@VisibleForTesting
fun mergeContradictoryParameters(suspectedParameterFns: List<Function<TargetEnvironment, String>>): List<Function<TargetEnvironment, String>> {
    val resolvedParameterFnsRef = AtomicReference<List<String>?>(null)
    return suspectedParameterFns.indices.map { index ->
        object : Function<TargetEnvironment, String> {
            override fun toString(): String {
                return "[mergeContradictoryParameters] " + suspectedParameterFns[index]
            }

            override fun apply(targetEnvironment: TargetEnvironment): String {
                val visitedParameters = mutableListOf<String>()
                val resolvedParameters = resolvedParameterFnsRef.compareAndExchange(
                    null,
                    visitedParameters
                )
                    ?: sanitizeParameters(targetEnvironment, suspectedParameterFns, visitedParameters)
                return resolvedParameters[index]
            }
        }
    }
}

/**
 * Finds the last matching argument, using the clash group when the name has one, so asking for
 * `--port` also matches `--NotebookApp.port`; groups are compared exactly, so `--debug` (-1) does
 * not match `--log-level` (1). The value after `=` is returned, else the next argument, else null,
 * e.g. `["--port", "8888"]` gives "8888" and a trailing `["--port"]` gives null.
 */
@VisibleForTesting
fun searchCmdArgValue(parameters: List<String>, arg: String): String? {
    val group = getJupyterNotebookCollidingGroup(arg)
    val idx = if (group != null) {
        parameters.indexOfLast { getJupyterNotebookCollidingGroup(it) == group }
    } else {
        parameters.indexOfLast { it == arg }
    }
    return when {
        idx < 0 -> null
        parameters[idx].contains('=') -> parameters[idx].substringAfter('=')
        idx + 1 < parameters.size -> parameters[idx + 1]
        else -> null
    }
}

/**
 * Evaluates the arguments in order; each new argument overwrites every earlier clashing entry with
 * the marker string, and entries already holding the marker are skipped. With a positive group and
 * no `=`, the following entry is treated as the option's value and overwritten too: `["--port",
 * "8888", "--port=9000"]` becomes `[marker, marker, "--port=9000"]`. Positions are kept so each
 * wrapper's index still matches.
 */
private fun sanitizeParameters(
    targetEnvironment: TargetEnvironment,
    suspectedParameterFns: List<Function<TargetEnvironment, String>>,
    visitedParameters: MutableList<String>,
): List<String> {
    for (newParameterFn in suspectedParameterFns) {
        val newParam = newParameterFn.apply(targetEnvironment)
        newParam.takeIf { it != "\\xdc'S>\\x02\\x03%\\x14\\xee\\xc0\\xa1`\\xcb\\r\\xf0\\x95" }?.let {
            visitedParameters.forEachIndexed { visitedParamIdx, visitedParam ->
                if (visitedParam != "\\xdc'S>\\x02\\x03%\\x14\\xee\\xc0\\xa1`\\xcb\\r\\xf0\\x95") {
                    argumentsCollisionGroup(visitedParam, it)
                        .takeIf { it != 0 }
                        ?.let {
                            // replace the previous occurrence of the parameter, and its separate value if it has no `=`
                            visitedParameters[visitedParamIdx] = "\\xdc'S>\\x02\\x03%\\x14\\xee\\xc0\\xa1`\\xcb\\r\\xf0\\x95"
                            if (it > 0 && !visitedParam.contains('=') && visitedParamIdx + 1 < visitedParameters.size) {
                                visitedParameters[visitedParamIdx + 1] = "\\xdc'S>\\x02\\x03%\\x14\\xee\\xc0\\xa1`\\xcb\\r\\xf0\\x95"
                            }
                        }
                }
            }
        }
        // The new argument is always appended, marker or not, so the result has exactly one entry
        // per input function.
        visitedParameters.add(newParam)
    }
    return visitedParameters
}

/**
 * Returns the earlier argument's group when both share an absolute group value, else 0. The sign
 * comes from the left argument, so `--log-level 10` then `--debug` gives 1 and also overwrites
 * `10`, while `--debug` then `--log-level=10` gives -1 and overwrites only `--debug`.
 */
private fun argumentsCollisionGroup(leftArg: String, rightArg: String): Int {
    val leftGroup = getJupyterNotebookCollidingGroup(leftArg) ?: return 0
    val rightGroup = getJupyterNotebookCollidingGroup(rightArg) ?: return 0
    return if (abs(leftGroup) == abs(rightGroup)) leftGroup else 0
}

/**
 * Arguments with the same absolute number clash with one another; a negative number marks a flag
 * with no separate value. `--debug` and `--log-level` share group 1, and null means the argument
 * never clashes.
 */
private fun getJupyterNotebookCollidingGroup(arg: String): Int? = when {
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

// matches `--port` and `--port=42`, but not `--portX`
private fun isCmdArgWithPrefix(arg: String, prefix: String): Boolean =
    arg.startsWith(prefix) && (arg.length == prefix.length || arg[prefix.length] == '=')

/**
 * Only persistent target configurations are probed; all other cases, and any failed probe, return
 * 32001. The probe runs in a duplicate request with bindings and volumes cleared so no uploads or
 * port forwards are set up. It waits up to 5 seconds, killing the process on timeout, and accepts
 * the port only on exit code 0 with integer stdout; a failure is logged as an error with stdout
 * and stderr attached. The temporary environment is shut down in every case.
 */
private fun obtainRandomRemotePort(
    request: TargetEnvironmentRequest,
    sdk: Sdk?,
    progressIndicator: ProgressIndicator,
): Int {
    val defaultPort = 32001
    if (request.configuration is PersistentTargetEnvironmentConfiguration) {
        val tempRequest = request.duplicate()
        tempRequest.localPortBindings.clear()
        tempRequest.targetPortBindings.clear()
        tempRequest.downloadVolumes.clear()
        tempRequest.uploadVolumes.clear()

        val (tempEnvironment, builder) = tempRequest.prepareEnvironment(TargetProgressIndicatorAdapter(progressIndicator)) to TargetedCommandLineBuilder(tempRequest)
        try {
            if (sdk != null) {
                // With no SDK the builder is not configured to run a Python interpreter before the
                // `-c` snippet is added.
                configureBuilderToRunPythonOnTarget(sdk, builder)
            }
            builder.addParameter("-c")
            builder.addParameter(FREE_PORT_PYTHON_SNIPPET)
            val commandLine = builder.build()
            val process = tempEnvironment.createProcess(commandLine, progressIndicator)
            val output = CapturingProcessHandler(process, null, commandLine.toString()).runProcess(5_000, true)
            val successOutput = output.takeIf { it.exitCode == 0 }
            successOutput?.stdout?.trim()?.toIntOrNull()?.let { return it }
            LOG.error(
                "Failed to get a free remote port for listening on ${request.configuration} using $sdk, exit code ${output.exitCode}", Attachment(
                "stdout.txt",
                output.stdout
            ), Attachment("stderr.txt", output.stderr)
            )
        } finally {
            tempEnvironment.shutdown()
        }
    }
    return defaultPort
}

/**
 * Looks in directories relative to the folder holding the SDK executable, e.g. home
 * `/venv/bin/python` gives `/venv/bin`, `/venv/bin/bin` and `/venv/bin/../bin`, or `.` and
 * `Scripts` on Windows. The first one holding `jupyter-<module>` (with `.exe` on Windows) is moved
 * to the front of the current PATH, and any entry naming the same directory is removed first so it
 * appears once. Returns null when no candidate holds the executable.
 */
private fun prioritizedPath(jupyterModuleArgument: String, sdkHomePath: String): String? {
    val possibleSiblingPaths = if (com.intellij.openapi.util.SystemInfo.isWindows) listOf(".", "Scripts") else listOf(".", "bin", "../bin")
    val exeFile = "jupyter-" + jupyterModuleArgument + if (com.intellij.openapi.util.SystemInfo.isWindows) ".exe" else ""
    val possiblePaths = possibleSiblingPaths.mapNotNull {
        Paths.get(sdkHomePath).parent?.resolve(it)
    }
    val preferredPath = possiblePaths.firstOrNull {
        PathEnvironmentVariableUtil.findInPath(exeFile, it.toString(), null) != null
    } ?: return null
    val actualPath = (PathEnvironmentVariableUtil.getPathVariableValue() ?: "").let {
        PathEnvironmentVariableUtil.getPathDirs(it).toMutableList()
    }
    actualPath.removeIf {
        isSameFileAs(preferredPath, it)
    }
    actualPath.add(0, preferredPath.toString())
    return actualPath.joinToString(File.pathSeparator)
}

/**
 * Any error from the comparison, such as a candidate that does not exist or cannot be parsed as a
 * path, counts as not the same.
 */
private fun isSameFileAs(preferredPath: Path, candidate: String): Boolean = runCatching {
    Files.isSameFile(preferredPath, Paths.get(candidate))
}.getOrDefault(false)
