/*
 * Module-based run configuration that starts a Jupyter server. getState hands execution to
 * JupyterServerCommandLineState, and the settings editor and valid module list come from companion
 * classes. Persistence lets the extensions manager read and write its data after the base class.
 * The target hooks report no default target or language runtime and accept every target.
 * checkConfiguration validates by loading the options into the editor's main UI fragment.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.RunConfigurationModule
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentAwareRunProfile
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jdom.Element
import javax.swing.Icon

class JupyterServerRunConfiguration(project: Project, factory: ConfigurationFactory, name: String?) :
  ModuleBasedConfiguration<RunConfigurationModule, AbstractJupyterServerRunConfigurationOptions.Generic>(name, RunConfigurationModule(project), factory), TargetEnvironmentAwareRunProfile {
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return JupyterServerCommandLineState(this, environment)
  }

  override fun getIcon(): Icon = JupyterServerRunConfigurationType.JUPYTER_RUN_CONFIGURATION_ICON

  override fun getConfigurationEditor(): SettingsEditor<JupyterServerRunConfiguration> {
    return JupyterServerSettingsEditor(this)
  }

  override fun getValidModules(): Collection<Module> {
    return JupyterServerRunConfigurationModulesProvider.getModules(project)
  }

  /**
   * The base class restores the options first; extensions then read their own data from the same
   * element.
   */
  override fun readExternal(element: Element) {
    super.readExternal(element)

    JupyterServerRunConfigurationExtensionsManager.instance().readExternal(this, element)
  }

  override fun writeExternal(element: Element) {
    super.writeExternal(element)

    JupyterServerRunConfigurationExtensionsManager.instance().writeExternal(this, element)
  }

  /**
   * Unchecked cast of the generic options; a different options type throws ClassCastException.
   */
  val jupyterOptions: AbstractJupyterServerRunConfigurationOptions
    get() = options as AbstractJupyterServerRunConfigurationOptions

  override fun getDefaultTargetName(): String? {
    return null
  }

  override fun setDefaultTargetName(targetName: String?) = Unit

  override fun getDefaultLanguageRuntimeType(): LanguageRuntimeType<*>? = null

  override fun canRunOn(target: TargetEnvironmentConfiguration): Boolean = true

  /**
   * The options are loaded into a fresh UI; the first validation result that disables OK has its
   * message thrown as RuntimeConfigurationError. The finally block disposes the UI even when
   * validation throws.
   */
  override fun checkConfiguration() {
    val disposable = Disposer.newDisposable()
    try {
      val ui = JupyterServerSettingsEditor.MainFragmentUI(disposable, configurationModule.module)
      ui.resetFrom(jupyterOptions)
      ui.panel.validateAll().find { !it.okEnabled }?.also {
        throw RuntimeConfigurationError(it.message)
      }
    }
    finally {
      Disposer.dispose(disposable)
    }
  }
}
