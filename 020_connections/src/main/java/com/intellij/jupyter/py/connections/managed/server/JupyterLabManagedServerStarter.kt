/*
 * Starts a JupyterLab server through the Python SDK's target execution and builds its argument
 * list from the caller's parameters. createProcess always adds --no-browser and --allow-root, then
 * reads the port from --port or else -p. For a non-local interpreter without a port,
 * obtainRandomRemotePort runs a short Python socket snippet on the target to find one. Once a port
 * is known, every port flag is replaced by a single --port=N and the port is also passed on in the
 * port list; otherwise the arguments go through unchanged.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.target.PersistentTargetEnvironmentConfiguration
import com.intellij.execution.target.TargetProgressIndicatorAdapter
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.value.TargetEnvironmentFunctions
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.sdk.TargetProcessRunResult
import com.jetbrains.python.sdk.configureBuilderToRunPythonOnTarget
import com.jetbrains.python.statistics.InterpreterTarget
import com.jetbrains.python.statistics.getExecutionType
import java.nio.file.Path

object JupyterLabManagedServerStarter {
  /**
   * Binding to port 0 lets the OS pick a free port; the snippet prints only that number, which is
   * all the caller parses from stdout.
   */
  private const val FREE_PORT_PYTHON_SNIPPET = """
import socket
s = socket.socket(socket.AF_INET)
s.bind(('127.0.0.1', 0))
_, listen_port = s.getsockname()
s.close()
print(listen_port)
"""

  suspend fun createProcess(runParams: List<String>,
                            pythonSdk: Sdk,
                            project: Project,
                            module: Module,
                            workingDirectory: String?): TargetProcessRunResult {
    // distinct() keeps the first occurrence of each exact string, so ["--port=9000",
    // "--no-browser"] becomes ["--port=9000", "--no-browser", "--allow-root"].
    val cmdArgs = runParams.plus("--no-browser").plus("--allow-root").distinct()

    // --port is checked before -p, so its value wins when both are given; a value that is not an
    // integer counts as no port.
    var jupyterPort = searchCmdArgValue(runParams, "--port")?.toIntOrNull()
    if (jupyterPort == null) jupyterPort = searchCmdArgValue(runParams, "-p")?.toIntOrNull()
    // A local interpreter with no explicit port gets no --port, so its arguments stay as given.
    if (jupyterPort == null && getExecutionType(pythonSdk) != InterpreterTarget.LOCAL) {
      // for a non-local interpreter the port must be chosen upfront so that it can be forwarded
      jupyterPort = obtainRandomRemotePort(project, pythonSdk)
    }
    // Example: ["-p", "8888", "--no-browser", "--allow-root"] with port 8888 loses "-p" and
    // "8888", then gains "--port=8888".
    val cmdArgsWithReplacedPort = if (jupyterPort != null)
      // Dropping any argument that starts with "--port" or is a "-p" flag (with the value after it) also removes
      // the user's own port flag, so only the appended "--port=N" reaches the server.
      cmdArgs.filterIndexed { i, it -> !(it.startsWith("--port") || it == "-p" || it.startsWith("-p=") || cmdArgs.getOrNull(i - 1) == "-p") }
        .plus("--port=$jupyterPort")
    else cmdArgs

    // listOfNotNull gives an empty list when no port was chosen and a one-element list otherwise.
    return PythonExecuteUtils.createProcess(
      project,
      module,
      pythonSdk,
      "jupyterlab",
      cmdArgsWithReplacedPort.map { TargetEnvironmentFunctions.constant(it) },
      mapOf(),
      workingDirectory?.let { Path.of(it) },
      null,
      listOfNotNull(jupyterPort)
    )
  }

  // falls back to port 32001 when no free port could be determined on the target
  private suspend fun obtainRandomRemotePort(project: Project, sdk: Sdk): Int {
    // The blocking target work runs under a progress indicator bridged from the coroutine.
    return coroutineToIndicator { progressIndicator ->
      val targetInterpreter = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(sdk, project)
      val request = targetInterpreter.targetEnvironmentRequest
      // Only persistent target configurations are probed; any other configuration yields 32001
      // without running anything.
      if (request.configuration is PersistentTargetEnvironmentConfiguration) {
        // Clearing bindings and volumes on the duplicate means preparing it requests no port
        // forwarding and no volume transfer.
        val configuration = request.duplicate()
        configuration.localPortBindings.clear()
        configuration.targetPortBindings.clear()
        configuration.downloadVolumes.clear()
        configuration.uploadVolumes.clear()
        val environment = configuration.prepareEnvironment(TargetProgressIndicatorAdapter(progressIndicator))

        val commandLineBuilder = TargetedCommandLineBuilder(configuration)
        try {
          configureBuilderToRunPythonOnTarget(sdk, commandLineBuilder)
          commandLineBuilder.addParameter("-c")
          commandLineBuilder.addParameter(FREE_PORT_PYTHON_SNIPPET)
          val tty = commandLineBuilder.build()
          val process = environment.createProcess(tty, progressIndicator)
          val handler = CapturingProcessHandler(process, null, tty.toString())
          // Waits at most 5,000 ms and destroys the process if it runs longer.
          val result = handler.runProcess(5_000, true)
          // Only a zero exit code whose trimmed stdout is an integer counts, so "54321\n" yields
          // 54321.
          val freePort = result.takeIf { it.exitCode == 0 }?.stdout?.trim()?.toIntOrNull()
          if (freePort != null) {
            return@coroutineToIndicator freePort
          }
          thisLogger().error(
            "Failed to get a free remote port for listening on ${request.configuration} using ${sdk}, " +
            "exit code ${result.exitCode}",
            Attachment("stdout.txt", result.stdout),
            Attachment("stderr.txt", result.stderr)
          )
        }
        finally {
          // Runs on the early return as well as after a failure, so the environment is shut down
          // either way.
          environment.shutdown()
        }
        // Reached only after the error above has been logged.
        32001
      }
      else 32001
    }
  }
}
