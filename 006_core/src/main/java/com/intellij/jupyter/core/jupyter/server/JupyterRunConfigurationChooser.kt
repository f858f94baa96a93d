/*
 * Finds or creates the IDE run configuration that hosts a module's managed Jupyter server.
 * Default.getRunnerAndConfigurationSettings first looks up the module's stored settingsId in the
 * project's RunManager. If that finds nothing, it calls createAndAddJupyterRunConfiguration, which
 * registers a new configuration and writes its uniqueID back into the module's connection
 * settings, so the next lookup resolves it. The chooser is an application service obtained through
 * instance(), and getRelatedModules reads the modules that a server run configuration is bound to.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfiguration
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfigurationPathForm
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfigurationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.util.text.UniqueNameGenerator

interface JupyterRunConfigurationChooser {
    fun getRunnerAndConfigurationSettings(moduleConnectionSettings: RunConfigurationManagedServerJupyterModuleConnectionSettings, managedServerConfiguration: JupyterManagedServerConfiguration): RunnerAndConfigurationSettings
    fun getRelatedModules(runConfSettings: RunnerAndConfigurationSettings): Collection<Module>
    companion object {
        @JvmStatic
        fun instance(): JupyterRunConfigurationChooser {
            val service = JupyterRunConfigurationChooser::class.java
            // getService returns null when no implementation is registered, and the message names
            // the class loader and current client to show which context failed to load it.
            return ApplicationManager.getApplication().getService(service) ?: throw RuntimeException("Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")
        }

        @JvmStatic
        fun runnerAndConfigurationSettings(settingsId: String, project: Project): RunnerAndConfigurationSettings? {
            // Scans every settings entry and returns null when the id matches none of them, which
            // lets the caller create a new configuration instead.
            return RunManager.getInstance(project).allSettings.firstOrNull { it.uniqueID == settingsId }
        }

        @JvmStatic
        fun createAndAddJupyterRunConfiguration(managedServerConfiguration: JupyterManagedServerConfiguration): RunnerAndConfigurationSettings {
            val module = managedServerConfiguration.module
            val project = module.project
            val runManager = RunManager.getInstance(project)
            val genericName = "Jupyter Managed Server"
            // Produces a name absent from all existing configuration names, so a project that
            // already has one managed server configuration gets a distinct name for the next.
            val runConfigurationName = UniqueNameGenerator.generateUniqueName(genericName, runManager.allConfigurationsList.map { it.name })

            val runnerAndConfSettings = runManager.createConfiguration(runConfigurationName,
                                                                       JupyterServerRunConfigurationType.factory())
            (runnerAndConfSettings.configuration as JupyterServerRunConfiguration).apply {
                isAllowRunningInParallel = false
                name = runConfigurationName
                setModule(module)
                jupyterOptions.apply {
                    // Fills the server options with defaults derived from the module before the
                    // configuration is registered.
                    JupyterServerRunConfigurationPathForm.instance().fillDefaultDataForModule(this, module)
                }
            }

            // Registration comes before the connection-settings update below, so the uniqueID
            // later stored for the module refers to a configuration RunManager already holds.
            runManager.addConfiguration(runnerAndConfSettings)

            val connectionParametersSettings = JupyterConnectionParametersSettings.getInstance(project)

            val c = JupyterConnectionParametersSettings.getInstance(project).getConnectionParametersForModule(module)

            // A module set up for an external server cannot also get a managed one, so this case
            // raises an error instead of replacing the external settings.
            if (c is ConfiguredServerJupyterModuleConnectionSettings) {
                throw IllegalStateException("Attempt to start a managed server for the module where an external server is configured")
            }
            // Classic settings become run-configuration settings carrying only the new id, while
            // existing run-configuration settings keep their other fields and only have settingsId
            // replaced.
            val moduleSettings = when (c) {
                is ClassicManagedServerJupyterModuleConnectionSettings -> RunConfigurationManagedServerJupyterModuleConnectionSettings(runnerAndConfSettings.uniqueID)
                is RunConfigurationManagedServerJupyterModuleConnectionSettings -> c.copy(settingsId = runnerAndConfSettings.uniqueID)
                else -> throw NoWhenBranchMatchedException()
            }
            // Persisting the id means the next call to getRunnerAndConfigurationSettings finds
            // this configuration instead of creating another.
            connectionParametersSettings.setConnectionParametersForModule(module, moduleSettings)
            return runnerAndConfSettings
        }

    }
    class Default : JupyterRunConfigurationChooser {
        override fun getRunnerAndConfigurationSettings(moduleConnectionSettings: RunConfigurationManagedServerJupyterModuleConnectionSettings, managedServerConfiguration: JupyterManagedServerConfiguration): RunnerAndConfigurationSettings {
            // A null settingsId skips the lookup entirely and goes straight to creation.
            val runConfSettings = moduleConnectionSettings.settingsId?.let { runnerAndConfigurationSettings(it, managedServerConfiguration.module.project) }
            if (runConfSettings != null) {
                return runConfSettings
            }

            return createAndAddJupyterRunConfiguration(managedServerConfiguration)
        }

        override fun getRelatedModules(runConfSettings: RunnerAndConfigurationSettings): Collection<Module> {
            // Configurations of any other type, or a null module collection, give an empty list.
            return (runConfSettings.configuration as? JupyterServerRunConfiguration)?.modules?.toList() ?: listOf()
        }

    }
}
