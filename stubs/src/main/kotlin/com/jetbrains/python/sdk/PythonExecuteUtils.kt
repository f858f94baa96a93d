// Stand-in for the Python plug-in's helpers that run a Python module with an SDK's interpreter (here always on the local target).
package com.jetbrains.python.sdk

import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.local.LocalTargetEnvironment
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.function.Function
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PythonExecuteUtils {
  class TargetProcessRunResult(
    val targetEnvironment: TargetEnvironment,
    val targetCommandLine: TargetedCommandLine,
    val process: Process,
  ) {
    val commandPresentation: String get() = targetCommandLine.getCommandPresentation(targetEnvironment)
  }

  /** Starts `python -m [ijModule] [args]`; on the local target every remote port is reached at the same local port. */
  fun createProcess(
    project: Project,
    module: Module?,
    pythonSdk: Sdk,
    ijModule: String,
    args: List<Function<TargetEnvironment, String>>,
    envs: Map<String, String>,
    workingDir: Path?,
    tempDir: Path?,
    remotePorts: List<Int>,
  ): TargetProcessRunResult {
    val environment = LocalTargetEnvironment(LocalTargetEnvironmentRequest())
    for (port in remotePorts) {
      val endpoint = TargetEnvironment.HostPort("127.0.0.1", port)
      environment.targetPortBindings[TargetEnvironment.TargetPortBinding(null, port)] = TargetEnvironment.ResolvedPortBinding(endpoint, endpoint)
    }
    val exe = pythonSdk.homePath ?: error("SDK $pythonSdk has no interpreter")
    val commandLine = TargetedCommandLine(exe, listOf("-m", ijModule) + args.map { it.apply(environment) },
                                          envs, workingDir?.toString(), StandardCharsets.UTF_8)
    return TargetProcessRunResult(environment, commandLine, environment.createProcess(commandLine, null))
  }

  /** Runs `python -m [module] [args]` to its end (or [timeout]) and returns what it printed. */
  suspend fun executePyModuleScript(project: Project?, sdk: Sdk, module: String, args: List<String>, timeout: Duration = 10.minutes): ProcessOutput =
    withContext(Dispatchers.IO) {
      val exe = sdk.homePath ?: error("SDK $sdk has no interpreter")
      val process = ProcessBuilder(listOf(exe, "-m", module) + args).start()
      val stderr = async0 { process.errorStream.bufferedReader().readText() }
      val stdout = process.inputStream.bufferedReader().readText()
      val finished = process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      if (!finished) process.destroyForcibly()
      ProcessOutput(stdout, stderr.get(), if (finished) process.exitValue() else -1, !finished, false)
    }

  private fun async0(block: () -> String): java.util.concurrent.CompletableFuture<String> =
    java.util.concurrent.CompletableFuture.supplyAsync(block)
}
