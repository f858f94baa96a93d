/*
 * Edits one managed Jupyter server config through a form built with the UI DSL. Each editable
 * field is an observable property bound to a form control. reset() copies savedSettings into the
 * properties. getSettingsFromUI() builds a copy of savedSettings that carries the property values;
 * isPanelModified() compares against that copy, and saveSettings() stores it. The execution mode
 * decides which rows are visible.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterBundle.message
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.equalsTo
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.plus

class JupyterManagedServerConfigurable(savedSettings: JupyterManagedServerConfig) : JupyterServerConfigurable() {

  override fun getDisplayName(): String {
    // A blank name, such as "" or "  ", shows the bundle's placeholder text instead.
    return name.get().ifBlank { JupyterBundle.message("jupyter.server.list.empty.configured.name") }
  }

  private val name = AtomicProperty("")
  /**
   * Starts from the saved mode so that the visibility rules are correct before reset(); the other
   * properties stay empty until reset() copies the saved values in.
   */
  val executionMode = AtomicProperty(savedSettings.pythonExecutionMode)
  private val argv = AtomicProperty("")
  private val envs = AtomicProperty<Map<String, String>>(mapOf())
  private val password = AtomicProperty("")

  internal override var savedSettings: JupyterManagedServerConfig = savedSettings

  override val formPanel: DialogPanel by lazy {

    // True for AUTO and JUPYTERLAB; the rows below use it, or its negation, to decide whether they
    // are shown.
    val executionModeIsAutorOrLab: ObservableProperty<Boolean> = executionMode.transform {
      it == JupyterPythonExecutionMode.AUTO || it == JupyterPythonExecutionMode.JUPYTERLAB
    }

    panel {
      row {
        label(message("Jupyter.managed.server.settings.name")).widthGroup("Label")
        textField().align(AlignX.FILL + AlignY.TOP).bindText(name)
      }.bottomGap(BottomGap.SMALL)
      row {
        label(message("Jupyter.managed.server.settings.execution.mode")).widthGroup("Label")
        segmentedButton(JupyterPythonExecutionMode.entries,
                        { text = it.optionName }).bind(executionMode)
      }.bottomGap(BottomGap.SMALL)
      row {
        label(" ").widthGroup("Label")
        comment(message("Jupyter.managed.server.ipykernel.comment"))
      }.visibleIf(!executionModeIsAutorOrLab)
      row {
        label(" ").widthGroup("Label")
        label(message("Jupyter.managed.server.settings.lab.header"))
      }.visibleIf(executionModeIsAutorOrLab)
      row {
        label(message("Jupyter.managed.server.settings.password")).widthGroup("Label")
        passwordField().align(AlignX.FILL).bindText(password).comment(message("Jupyter.managed.server.settings.password.hint"))
      }.visibleIf(executionModeIsAutorOrLab)
      row {
        label(message("settings.jupyter.managed.server.environment.variables")).widthGroup("Label")
        val component = createEnvComponent()
        cell(component).align(AlignX.FILL).comment(ExecutionBundle.message("environment.variables.fragment.hint"))
      }.visibleIf(executionModeIsAutorOrLab)
      row {
        label(message("settings.jupyter.managed.server.command.line.arguments")).widthGroup("Label")
        expandableTextField().align(AlignX.FILL).bindText(argv)
      }.visibleIf(executionModeIsAutorOrLab)
      row {
        label(" ").widthGroup("Label")
        comment(message("settings.jupyter.managed.server.auto.explanation"))
      }.visibleIf(executionMode.equalsTo(JupyterPythonExecutionMode.AUTO))
    }.standardizeForm()
  }

  private fun createEnvComponent(): EnvironmentVariablesTextFieldWithBrowseButton {
    val component = EnvironmentVariablesTextFieldWithBrowseButton()
    // Keeps changes made in the component from being written back into it
    var isInvokedFromUI = false
    // Edits made in the component are pushed into envs while the flag is raised.
    component.addChangeListener {
      isInvokedFromUI = true
      envs.set(component.envs)
      isInvokedFromUI = false
    }
    // Sets the starting value before the afterChange listener is registered, so this first
    // assignment is not echoed back.
    component.envs = envs.get()
    // Changes that come from elsewhere, such as reset(), are copied into the component.
    envs.afterChange {
      if (!isInvokedFromUI) {
        component.setEnvs(it)
      }
    }
    return component
  }

  override fun saveSettings() {
    // savedSettings is replaced before registration, so the manager receives the same object that
    // later modification checks compare against.
    savedSettings = getSettingsFromUI()
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
  }

  override fun isPanelModified(): Boolean {
    // Compares savedSettings with a fresh copy built from the current properties; any differing
    // field reports the panel as modified.
    return savedSettings != getSettingsFromUI()
  }

  override fun reset() {
    // The base reset runs first, and then each property is reloaded from savedSettings.
    super.reset()
    name.set(savedSettings.name)
    argv.set(savedSettings.argv)
    envs.set(savedSettings.environmentVariables)
    password.set(savedSettings.password)
    executionMode.set(savedSettings.pythonExecutionMode)
  }

  private fun getSettingsFromUI(): JupyterManagedServerConfig {
    // copy keeps every field of savedSettings that this form does not edit and replaces only the
    // five edited ones.
    return savedSettings.copy(
      name = name.get(),
      pythonExecutionMode = executionMode.get(),
      argv = argv.get(),
      environmentVariables = envs.get(),
      password = password.get()
    )
  }

}
