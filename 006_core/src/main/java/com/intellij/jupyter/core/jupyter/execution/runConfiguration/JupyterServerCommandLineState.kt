/*
 * Builds and starts a Jupyter server process inside a target environment, using the IntelliJ
 * target execution API. startProcess prepares the environment, fills a command line from the run
 * configuration's options (path, arguments, environment variables), lets the extensions manager
 * patch it, then puts subcommand arguments derived from the executable name in front and launches
 * the process. The three request hooks below only delegate to the same extensions manager. The
 * returned handler keeps the target environment under TARGET_ENVIRONMENT_KEY.
 * addParameterIfNotSpecified adds a key=value argument whose value is resolved later and left out
 * when a matching flag is already present.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.execution.configurations.CommandLineState
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentAwareRunProfileState
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetProgressIndicatorAdapter
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.value.TargetEnvironmentFunctions
import com.intellij.execution.target.value.TargetValue
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.jupyter.core.core.impl.project.basePath
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Key
import com.intellij.util.io.runClosingOnFailure
import java.io.Closeable
import java.nio.file.Path

internal class JupyterServerCommandLineState(private val runConfiguration: JupyterServerRunConfiguration,
                                             private val environment: ExecutionEnvironment) : CommandLineState(environment), TargetEnvironmentAwareRunProfileState {
  companion object {
    private val LOG = logger<JupyterServerCommandLineState>()

    /**
     * Key under which startProcess stores the target environment on the process handler, so code
     * that holds only the handler can reach it.
     */
    internal val TARGET_ENVIRONMENT_KEY = Key.create<TargetEnvironment>(JupyterServerCommandLineState::class.java.name + ".targetEnvironment")
  }

  override fun startProcess(): ProcessHandler {
    val options = runConfiguration.jupyterOptions
    val extensionsManager = JupyterServerRunConfigurationExtensionsManager.instance()
    val progressIndicator = EmptyProgressIndicator()
    // The same EmptyProgressIndicator is later passed to createProcess, so neither step reports
    // visible progress.
    val targetEnvironment = environment.prepareTargetEnvironment(this, TargetProgressIndicatorAdapter(progressIndicator))
    ProgressManager.checkCanceled()
    // the target environment is shut down only if starting the process fails
    Closeable { targetEnvironment.shutdown() }.runClosingOnFailure {
      val cmdLineBuilder = TargetedCommandLineBuilder(targetEnvironment.request)
      // A missing path becomes an empty string; its file name is then empty, so the mapping below
      // takes the else branch and logs a warning.
      cmdLineBuilder.setExePath(TargetValue.fixed(options.jupyterAbsolutePath ?: ""))
      // Macros are expanded before the string is split; null arguments become an empty string.
      val list = ProgramParametersConfigurator.expandMacrosAndParseParameters(options.commandLineArguments ?: "")
      cmdLineBuilder.addParameters(list)
      for ((key, value) in options.environmentVariables) {
        cmdLineBuilder.addEnvironmentVariable(key, value)
      }
      // Extensions run after user arguments and environment variables are added, and before the
      // subcommand prefix is inserted at index 0.
      extensionsManager.patchCommandLine(runConfiguration, environment.runnerSettings, targetEnvironment, cmdLineBuilder,
                                         environment.runner.runnerId)


      // Mapped lazily because the path is a TargetValue. Only the file name counts,
      // case-insensitively and without ".exe": "C:\env\Scripts\python.exe" gives "python" and so
      // ["-m", "jupyter", "notebook"], while "/usr/bin/jupyter" gives ["notebook"].
      val targetValue: TargetValue<List<String>> = TargetValue.map(cmdLineBuilder.exePath) { path ->
        when (path.substringAfterLast('/').substringAfterLast('\\').lowercase().removeSuffix(".exe")) {
          "jupyter" /* jupyter notebook */ -> listOf("notebook")
          "jupyter-notebook" /* jupyter-notebook */ -> emptyList()
          "python" /* python -m jupyter notebook */ -> listOf("-m", "jupyter", "notebook")
          else -> {
            LOG.warn("Suspicious path to Jupyter: ${options.jupyterAbsolutePath ?: ""}")
            emptyList()
          }
        }
      }
      val prependParameters = arrayListOf<TargetValue<String?>>()
      // Three slots cover the longest prefix; shorter lists yield null for the missing indices, so
      // "jupyter" maps to "notebook", null, null.
      for (idx in 0..2) {
        val e = TargetValue.map(targetValue) { it.getOrNull(idx) }
        prependParameters.add(e)
      }
      // Inserted at index 0 so the subcommand comes before every user or extension argument.
      cmdLineBuilder.addParametersAt(0, prependParameters)

      // Debug log levels are added only when debug logging is on, and never override a level the
      // user already passed.
      if (LOG.isDebugEnabled) {
        cmdLineBuilder.addParameterIfNotSpecified("--NotebookApp.log_level", arrayOf("--log-level"), "DEBUG")
        cmdLineBuilder.addParameterIfNotSpecified("--KernelApp.log_level", arrayOf(), "DEBUG")
      }

      // Any missing link (no module, no base path) stops the chain, and then no working directory
      // is set here.
      runConfiguration.configurationModule.module
        ?.let { it.basePath }
        ?.let { Path.of(it) }
        ?.let { TargetEnvironmentFunctions.getTargetEnvironmentValueForLocalPath(it).apply(targetEnvironment) }
        ?.let { cmdLineBuilder.setWorkingDirectory(it) }


      val cmdLine = cmdLineBuilder.build()
      val processHandler: ProcessHandler = KillableColoredProcessHandler.Silent(
        targetEnvironment.createProcess(cmdLine, progressIndicator),
        cmdLine.getCommandPresentation(targetEnvironment),
        cmdLine.charset,
        cmdLineBuilder.filesToDeleteOnTermination
      )
      processHandler.putUserData(TARGET_ENVIRONMENT_KEY, targetEnvironment)
      return processHandler
    }
  }

  override fun createCustomTargetEnvironmentRequest(): TargetEnvironmentRequest {
    return JupyterServerRunConfigurationExtensionsManager.instance().
      createCustomTargetEnvironmentRequest(runConfiguration, environment.runnerSettings)
  }

  override fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator) {
    JupyterServerRunConfigurationExtensionsManager.instance().
      prepareTargetEnvironmentRequest(runConfiguration, environment.runnerSettings, request, targetProgressIndicator)
  }

  override fun handleCreatedTargetEnvironment(targetEnvironment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator) {
    JupyterServerRunConfigurationExtensionsManager.instance().
      handleCreatedTargetEnvironment(runConfiguration, environment.runnerSettings, targetEnvironment, targetProgressIndicator)
  }
}

/**
 * Snapshots the current parameters and resolves them together when the value is resolved; if any
 * equals one of the names or starts with "name=", the new parameter resolves to null, otherwise to
 * "key=value". With "--log-level=INFO" or a lone "--log-level" present,
 * "--NotebookApp.log_level=DEBUG" is dropped. The snapshot is taken before addParameter, so the
 * new parameter is not part of its own check.
 */
private fun TargetedCommandLineBuilder.addParameterIfNotSpecified(key: String, alias: Array<String>, value: String) {
  val names = listOf(key, *alias)
  @Suppress("UNCHECKED_CAST")
  val parametersCopy = this.parameters.toList() as List<TargetValue<String?>>
  val resolvedParameters = TargetValue.composite(parametersCopy) { it.toList() }
  addParameter(TargetValue.map(resolvedParameters) { parameters ->
    if (parameters.any { pp -> names.any { pp == it || pp?.startsWith("$it=") == true } }) null else "${key}=${value}"
  })
}
