/*
 * Sends the run-target hooks of Jupyter server run configurations to each registered extension
 * that is both applicable to and enabled for the configuration. Every method reads the extension
 * point lazily on each call, and the manager keeps no state of its own. The parameters follow the
 * run-target flow: a request is chosen by createCustomTargetEnvironmentRequest and then prepared,
 * all before a TargetEnvironment exists. handleCreatedTargetEnvironment and patchCommandLine then
 * take that environment.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.execution.configuration.RunConfigurationExtensionBase
import com.intellij.execution.configuration.RunConfigurationExtensionsManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.containers.addIfNotNull

/**
 * Light service with no level argument; instance() fetches it through service().
 */
@Service
class JupyterServerRunConfigurationExtensionsManager: RunConfigurationExtensionsManager<JupyterServerRunConfiguration, JupyterServerRunConfigurationExtensionsManager.Extension>(EP_NAME) {

  /**
   * isEnabledFor is asked only when isApplicableFor is true, because of short-circuit evaluation.
   * Every matching extension edits the same builder in extension-point order, so a later extension
   * sees the changes of earlier ones.
   */
  fun patchCommandLine(configuration: JupyterServerRunConfiguration,
                       runnerSettings: RunnerSettings?,
                       targetEnvironment: TargetEnvironment,
                       cmdLine: TargetedCommandLineBuilder,
                       runnerId: String) {
    extensionPoint.lazySequence().forEach {
      if (it.isApplicableFor(configuration) && it.isEnabledFor(configuration, runnerSettings)) {
        it.patchCommandLine(configuration, runnerSettings, targetEnvironment, cmdLine, runnerId)
      }
    }
  }

  /**
   * runnerSettings is used only to pick extensions and is not passed to them.
   */
  fun prepareTargetEnvironmentRequest(configuration: JupyterServerRunConfiguration,
                                      runnerSettings: RunnerSettings?,
                                      request: TargetEnvironmentRequest,
                                      targetProgressIndicator: TargetProgressIndicator) {
    extensionPoint.lazySequence().forEach {
      if (it.isApplicableFor(configuration) && it.isEnabledFor(configuration, runnerSettings)) {
        it.prepareTargetEnvironmentRequest(configuration, request, targetProgressIndicator)
      }
    }
  }

  /**
   * The extensions receive neither the configuration nor runnerSettings, only the created
   * environment and the indicator.
   */
  fun handleCreatedTargetEnvironment(configuration: JupyterServerRunConfiguration,
                                     runnerSettings: RunnerSettings?,
                                     targetEnvironment: TargetEnvironment,
                                     targetProgressIndicator: TargetProgressIndicator) {
    extensionPoint.lazySequence().forEach {
      if (it.isApplicableFor(configuration) && it.isEnabledFor(configuration, runnerSettings)) {
        it.handleCreatedTargetEnvironment(targetEnvironment, targetProgressIndicator)
      }
    }
  }

  fun createCustomTargetEnvironmentRequest(configuration: JupyterServerRunConfiguration,
                                           runnerSettings: RunnerSettings?): TargetEnvironmentRequest {
    val requests = mutableListOf<TargetEnvironmentRequest>()
    // Every applicable extension is asked, even after one has returned a request, so that
    // conflicts can be detected below.
    for (extension in extensionPoint.lazySequence()) {
      if (extension.isApplicableFor(configuration) && extension.isEnabledFor(configuration, runnerSettings)) {
        requests.addIfNotNull(extension.createTargetEnvironmentRequest(configuration))
      }
    }
    // With no non-null answer, a LocalTargetEnvironmentRequest is used. With exactly one, that
    // request is used. With two, an error is logged and the first in extension order wins.
    return when (requests.size) {
      0 -> LocalTargetEnvironmentRequest()
      1 -> requests.first()
      else -> {
        thisLogger().error("Extensions returned more than one target environment request: [${requests.joinToString()}]")
        requests.first()
      }
    }
  }

  /**
   * Base for target-aware extensions: the inherited command-line hook is sealed off, and
   * subclasses implement the overloads that take a TargetEnvironment.
   */
  abstract class Extension: RunConfigurationExtensionBase<JupyterServerRunConfiguration>() {

    /**
     * Final, so subclasses cannot route work through this target-unaware overload. A call here
     * only logs an error and changes nothing.
     */
    final override fun patchCommandLine(configuration: JupyterServerRunConfiguration,
                                        runnerSettings: RunnerSettings?,
                                        cmdLine: GeneralCommandLine,
                                        runnerId: String) {
      thisLogger().error("This function is not aware of Run Targets and is not supposed to be called")
    }

    abstract fun patchCommandLine(configuration: JupyterServerRunConfiguration,
                                  runnerSettings: RunnerSettings?,
                                  targetEnvironment: TargetEnvironment,
                                  cmdLine: TargetedCommandLineBuilder,
                                  runnerId: String)

    /**
     * Returning null means the extension makes no claim on the target; more than one non-null
     * answer is reported as an error by the manager.
     */
    abstract fun createTargetEnvironmentRequest(configuration: JupyterServerRunConfiguration): TargetEnvironmentRequest?

    abstract fun prepareTargetEnvironmentRequest(configuration: JupyterServerRunConfiguration,
                                                 request: TargetEnvironmentRequest,
                                                 targetProgressIndicator: TargetProgressIndicator)

    abstract fun handleCreatedTargetEnvironment(targetEnvironment: TargetEnvironment,
                                         targetProgressIndicator: TargetProgressIndicator)
  }

  companion object {

    @JvmStatic
    fun instance(): JupyterServerRunConfigurationExtensionsManager = service()

    @JvmStatic
    val EP_NAME: ExtensionPointName<Extension> = ExtensionPointName.create("com.intellij.jupyter.core.jupyter.execution.jupyterServerRunConfigurationExtension")

  }
}
