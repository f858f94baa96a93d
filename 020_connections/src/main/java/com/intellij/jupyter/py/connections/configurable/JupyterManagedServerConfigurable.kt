/*
 * Provides the settings form for a managed Jupyter server configuration, binding observable
 * properties to UI rows and converting them to and from a JupyterManagedServerConfig. The stored
 * execution mode is split into an auto flag and a remembered manual choice, and listeners
 * recombine them into executionMode. The password, environment variable and argument rows show
 * only in JupyterLab manual mode. reset loads savedSettings into the properties, getSettingsFromUI
 * reads them back, and saveSettings stores that result and registers it with the connection
 * settings manager.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.jupyter.core.jupyter.JupyterBundle.message
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.equalsTo
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.plus

class JupyterManagedServerConfigurable(
  override var savedSettings: JupyterManagedServerConfig,
) : JupyterServerConfigurable(null) {

  private val name = AtomicProperty("")
  val executionMode = AtomicProperty(savedSettings.pythonExecutionMode)
  private val isAuto = AtomicProperty(savedSettings.pythonExecutionMode == JupyterPythonExecutionMode.AUTO)
  /**
   * When the saved mode is AUTO or anything other than IPYKERNEL, JUPYTERLAB becomes the manual
   * choice, so switching auto off starts from JupyterLab.
   */
  private val manualMode = AtomicProperty(
    if (savedSettings.pythonExecutionMode == JupyterPythonExecutionMode.IPYKERNEL) JupyterPythonExecutionMode.IPYKERNEL
    else JupyterPythonExecutionMode.JUPYTERLAB
  )

  /**
   * Both predicates are false while auto is on, which hides every mode-specific row below.
   */
  private val isIpKernelMode = isAuto.not().and(manualMode.equalsTo(JupyterPythonExecutionMode.IPYKERNEL))
  private val isJupyterLabMode = isAuto.not().and(manualMode.equalsTo(JupyterPythonExecutionMode.JUPYTERLAB))

  private val argv = AtomicProperty("")
  private val envs = AtomicProperty(emptyMap<String, String>())
  private val password = AtomicProperty("")

  init {
    // Turning auto off restores the remembered manual choice: with manualMode at IPYKERNEL,
    // unchecking yields executionMode IPYKERNEL rather than AUTO.
    isAuto.afterChange { autoValue ->
      executionMode.set(if (autoValue) JupyterPythonExecutionMode.AUTO else manualMode.get())
    }
    // A manual selection only takes effect while auto is off; otherwise it is kept until auto is
    // cleared.
    manualMode.afterChange { newManual ->
      if (!isAuto.get()) executionMode.set(newManual)
    }
  }

  /**
   * AUTO is left out because the checkbox controls it, so the segmented button offers only manual
   * modes.
   */
  val manualEntries = JupyterPythonExecutionMode.entries
    .filter { it != JupyterPythonExecutionMode.AUTO }

  /**
   * The panel is built on first access, after the init listeners are registered, so its bindings
   * see the combined mode logic.
   */
  override val formPanel: DialogPanel by lazy {
    standardizeForm(panel {
      row {
        label(message("Jupyter.managed.server.settings.name")).widthGroup("Label")
        textField().bindText(name).align(AlignX.FILL + AlignY.TOP)
      }.bottomGap(BottomGap.SMALL)

      row {
        label("").widthGroup("Label")
        checkBox(message("settings.jupyter.managed.server.auto.checkbox.label"))
          .bindSelected(isAuto)
      }.bottomGap(BottomGap.SMALL)

      row {
        label(" ").widthGroup("Label")
        comment(message("Jupyter.managed.server.auto.comment"))
      }.visibleIf(isAuto)

      row {
        label(message("Jupyter.managed.server.settings.execution.mode")).widthGroup("Label")
        segmentedButton(manualEntries) { text = it.getOptionName() }.bind(manualMode)
      }.visibleIf(isAuto.not())
        .bottomGap(BottomGap.SMALL)
      row {
        label(" ").widthGroup("Label")
        comment(message("Jupyter.managed.server.ipykernel.comment"))
      }.visibleIf(isIpKernelMode)


      row {
        label(message("Jupyter.managed.server.settings.password")).widthGroup("Label")
        passwordField().bindText(password)
          .align(AlignX.FILL)
          .comment(message("Jupyter.managed.server.settings.password.hint"))
      }.visibleIf(isJupyterLabMode)


      row {
        label(message("settings.jupyter.managed.server.environment.variables")).widthGroup("Label")
        cell(createEnvComponent()).align(AlignX.FILL).comment(ExecutionBundle.message("environment.variables.fragment.hint"))
      }.visibleIf(isJupyterLabMode)

      row {
        label(message("settings.jupyter.managed.server.command.line.arguments")).widthGroup("Label")
        expandableTextField().bindText(argv)
          .align(AlignX.FILL)
      }.visibleIf(isJupyterLabMode)
    })
  }

  override fun getDisplayName(): String {
    // A name that is empty or only whitespace shows the placeholder list name instead.
    return name.get().ifBlank { message("jupyter.server.list.empty.configured.name") }
  }

  override fun saveSettings() {
    savedSettings = getSettingsFromUI()
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
  }

  override fun isPanelModified(): Boolean {
    // Unsaved changes are detected by comparing the stored config with a copy carrying the current
    // UI values.
    return savedSettings != getSettingsFromUI()
  }

  override fun reset() {
    super.reset()
    name.set(savedSettings.name)
    argv.set(savedSettings.argv)
    envs.set(savedSettings.environmentVariables)
    password.set(savedSettings.password)
    val mode = savedSettings.pythonExecutionMode
    executionMode.set(mode)
    // manualMode is set last, so when auto is off its listener leaves executionMode equal to the
    // saved manual mode.
    isAuto.set(mode == JupyterPythonExecutionMode.AUTO)
    manualMode.set(
      if (mode == JupyterPythonExecutionMode.IPYKERNEL) JupyterPythonExecutionMode.IPYKERNEL
      else JupyterPythonExecutionMode.JUPYTERLAB
    )
  }

  private fun createEnvComponent(): EnvironmentVariablesTextFieldWithBrowseButton {
    val component = EnvironmentVariablesTextFieldWithBrowseButton()
    // Prevents edits made in the component from being written back into it
    var isInvokedFromUI = false
    component.addChangeListener {
      isInvokedFromUI = true
      envs.set(component.envs)
      isInvokedFromUI = false
    }
    // The component starts with the current property value; later programmatic changes, such as
    // reset, reach it through the listener below.
    component.envs = envs.get()
    envs.afterChange { envs ->
      if (!isInvokedFromUI) component.envs = envs
    }
    return component
  }

  private fun getSettingsFromUI(): JupyterManagedServerConfig {
    // Fields of the saved config that the form does not edit are carried over unchanged by copy.
    return savedSettings.copy(
      name = name.get(),
      pythonExecutionMode = executionMode.get(),
      argv = argv.get(),
      environmentVariables = envs.get(),
      password = password.get()
    )
  }
}
