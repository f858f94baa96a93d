/*
 * Keeps one Jupyter server execution per module and shares it among all modules that a run
 * configuration relates to, keeping that map in step with launches of the IDE's run
 * configurations. Starting a server picks a run configuration and selects it. Then, under the
 * critical section, each related module either keeps its live execution or gets a new one. The
 * execution listener attaches launched process handlers to matching executions, and a failed
 * launch marks stopped ones finished so they get replaced. Stopping a server or removing a module
 * drops map entries and stops or destroys the execution.
 */
package com.intellij.jupyter.py.server

import com.intellij.execution.ExecutionListener
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.JupyterExecution
import com.intellij.jupyter.core.jupyter.server.JupyterRunConfigurationChooser
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped
import com.intellij.notebooks.core.SynchronizedCriticalSection
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Application-level, so one map covers modules of every open project; both listeners reach it
 * through service() and reuse its coroutine scope.
 */
@Service(Service.Level.APP)
internal class JupyterServerServiceViaRunConfigurations(private val coroutineScope: CoroutineScope) : JupyterServerService {
  /**
   * Returns the execution registered for the configuration's module, or null if none; a finished
   * execution stays in the map until a later start replaces it.
   */
  override fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution? =
    criticalSection { executions[managedServerConfiguration.module] }

  override fun startManagedServer(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    settings: ManagedServerJupyterModuleConnectionSettings?
  ): JupyterServerExecution {
    // Without explicit settings, the module's stored connection parameters are used.
    @Suppress("NAME_SHADOWING")
    val settings = settings
                   ?: JupyterConnectionParametersSettings.getInstance(managedServerConfiguration.module.project)
                     .getConnectionParametersForModule(managedServerConfiguration.module)

    // Only run-configuration-based settings are handled here; any other kind makes this cast throw
    // ClassCastException.
    settings as RunConfigurationManagedServerJupyterModuleConnectionSettings

    return startManagedServerImpl(managedServerConfiguration, settings)
  }

  private fun startManagedServerImpl(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    settings: RunConfigurationManagedServerJupyterModuleConnectionSettings
  ): JupyterServerExecution {
    val project = managedServerConfiguration.module.project
    val runManager = RunManager.getInstance(project)
    val runConfSettings = JupyterRunConfigurationChooser.instance().getRunnerAndConfigurationSettings(settings, managedServerConfiguration)
    // The chosen run configuration also becomes the selected one in the run manager.
    runManager.selectedConfiguration = runConfSettings

    val modules = JupyterRunConfigurationChooser.instance().getRelatedModules(runConfSettings)
    // All modules related to the run configuration share one execution, so the requested module
    // must be among them or the keyed lookup at the end would fail.
    check(managedServerConfiguration.module in modules) {
      "Module ${managedServerConfiguration.module} is not in [${modules.joinToString()}]"
    }

    // Built before locking and discarded if every related module already has a live execution.
    val newExecution = JupyterExecution(project, coroutineScope, runConfSettings)
    val actualExecutions = criticalSection {
      // For example, with related modules A and B, where A holds a started execution E1 and B
      // holds nothing, A keeps E1 and B gets newExecution.
      modules.associateWith { module ->
        executions.compute(module) { _, currentExecution ->
          when (currentExecution?.state) {
            null, JupyterServerFinished -> newExecution
            is JupyterServerStarted, JupyterServerStarting, JupyterServerStopped -> currentExecution
          }
        }!!
      }
    }

    // Initialization runs outside the critical section and only when newExecution was stored for
    // at least one module.
    if (newExecution in actualExecutions.values) {
      newExecution.ensureInitialized(null)
    }

    // Non-null because the check above makes this module a key of the map.
    return actualExecutions[managedServerConfiguration.module]!!
  }

  override fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): Job {
    val execution = criticalSection {
      // Also clears every other module mapped to the same execution, so none is left pointing at a
      // server being stopped.
      executions.remove(managedServerConfiguration.module)?.also { execution ->
        executions.values.removeIf { it == execution }
      }
    }

    // With nothing registered, an already completed job is returned, so callers can wait on the
    // result the same way.
    return execution?.stopServer() ?: CompletableDeferred(Unit)
  }

  internal class MyModuleListener(ignored: Project) : ModuleListener {
    override fun beforeModuleRemoved(project: Project, module: Module) {
      service<JupyterServerServiceViaRunConfigurations>().run {
        criticalSection {
          // The entry is removed first; the execution is destroyed on the IO dispatcher only if no
          // other module still maps to it.
          executions.remove(module)
            ?.also {
              // Another module still uses this execution, so it must not be destroyed
              if (it in executions.values) return@run null
            }
        }
      }?.let { execution ->
        service<JupyterServerServiceViaRunConfigurations>().coroutineScope.launch(
          Dispatchers.IO + CoroutineName("Destroying process because the module was removed"),
          block = JupyterServerServiceViaRunConfigurationsMyModuleListenerBeforeModuleRemovedClosure(execution)
        )
      }
    }
  }

  /**
   * Every read and update of executions in this class goes through this section, so multi-module
   * compute calls happen as one step.
   */
  private val criticalSection = SynchronizedCriticalSection(JupyterServerServiceViaRunConfigurationsCriticalSectionClosure())

  internal class MyExecutionListener(private val project: Project) : ExecutionListener {
    init {
      when (ManagedServerKind.get()) {
        // This listener applies only when managed servers come from run configurations; for the
        // other kinds, creation throws so the extension is skipped.
        ManagedServerKind.LEGACY, ManagedServerKind.EXTENDED -> throw ExtensionNotApplicableException.create()
        ManagedServerKind.RUN_CONF -> {}
      }
    }

    override fun processStarting(executorId: String, env: ExecutionEnvironment, processHandler: ProcessHandler) {
      // Launches without run configuration settings, or whose configuration relates to no module,
      // are ignored.
      val runConfSettings = env.runnerAndConfigurationSettings ?: return
      val modules = JupyterRunConfigurationChooser.instance().getRelatedModules(runConfSettings)
      if (modules.isEmpty()) {
        return
      }

      service<JupyterServerServiceViaRunConfigurations>().run {
        val newExecution = JupyterExecution(project, coroutineScope, runConfSettings)
        criticalSection {
          // Collected into a set, so an execution shared by several modules gets the process
          // handler attached once.
          modules.mapTo(HashSet()) { module ->
            executions.compute(module) { _, currentExecution ->
              // A missing or finished execution is replaced by the new one, a live one is reused
              when (currentExecution?.state) {
                null, JupyterServerFinished -> newExecution
                is JupyterServerStarted, JupyterServerStarting, JupyterServerStopped -> currentExecution
              }
            }!!
          }
        }
      }.forEach {
        it.ensureProcessHandlerAttached(processHandler)
      }
    }

    override fun processNotStarted(executorId: String, env: ExecutionEnvironment) {
      val runConfSettings = env.runnerAndConfigurationSettings ?: return
      service<JupyterServerServiceViaRunConfigurations>().run {
        val unattachedExecution = criticalSection {
          // Selects only stopped executions whose run configuration settings equal the failed
          // launch's.
          executions.values.mapNotNull {
            when (it.state) {
              is JupyterServerStarted,
              JupyterServerFinished,
              JupyterServerStarting -> null
              JupyterServerStopped -> it.takeIf { it.runConfSettings == runConfSettings }
            }
          }
        }
        unattachedExecution.forEach {
          // Marking them finished lets the next compute in a start replace them instead of reusing
          // them.
          it.state = JupyterServerFinished
        }
      }
    }
  }
}
