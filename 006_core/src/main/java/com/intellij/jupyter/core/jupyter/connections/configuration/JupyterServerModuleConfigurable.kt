/*
 * Builds a per-module settings page where the user picks either a managed Jupyter server or a
 * configured server URL, and saves that choice into the project's connection parameters. The
 * selected settings class lives in one observable property, which drives segmented buttons or
 * radio buttons depending on a registry flag. The managed option delegates to
 * ManagedServerSettingsForm, and the configured option keeps a trimmed URL string. reset loads the
 * saved parameters into the property, the form and the URL. apply validates, pushes the bound
 * values, rebuilds parameters from the UI (checking a URL in a progress task), stores them, and
 * reports cancellation or errors in dialogs.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.configuration.ManagedServerSettingsForm.Companion.managedSettingsPanel
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.layout.ComponentPredicate
import java.net.MalformedURLException
import java.net.URI

class JupyterServerModuleConfigurable(private val module: Module) : BoundConfigurable("") {
  private val managedServerSettingsForm = ManagedServerSettingsForm()
  /**
   * Holds the configured server text. reset fills it with the saved URI's ASCII form, and the text
   * field writes it back trimmed.
   */
  private var url: @NlsSafe String = ""
  /**
   * Class of the option currently chosen in the UI. It starts at the managed class for the current
   * ManagedServerKind, is compared by equality for visibility and isModified, and by
   * isAssignableFrom when parameters are built.
   */
  private val selectedJupyterModuleConnectionSettingsClass: ObservableMutableProperty<Class<out JupyterModuleConnectionSettings>> =
    AtomicProperty<Class<out JupyterModuleConnectionSettings>>(jupyterManagedServerConfClass())

  private fun getSavedJupyterConnectionParameters(): JupyterModuleConnectionSettings =
    JupyterConnectionParametersSettings.getInstance(module.project).getConnectionParametersForModule(module)

  private fun setSavedJupyterConnectionParameters(value: JupyterModuleConnectionSettings) {
    JupyterConnectionParametersSettings.getInstance(module.project).setConnectionParametersForModule(module, value)
  }

  /**
   * Each ManagedServerKind maps to its own settings class. The value is recomputed on every call,
   * so it follows whatever ManagedServerKind.get() returns at that moment.
   */
  private fun jupyterManagedServerConfClass(): Class<out ManagedServerJupyterModuleConnectionSettings> =
    when (ManagedServerKind.get()) {
      ManagedServerKind.LEGACY -> LegacyManagedServerJupyterModuleConnectionSettings::class.java
      ManagedServerKind.EXTENDED -> ExtendedManagedServerJupyterModuleConnectionSettings::class.java
      ManagedServerKind.RUN_CONF -> RunConfigurationManagedServerJupyterModuleConnectionSettings::class.java
    }

  override fun createPanel(): DialogPanel = formPanel

  /**
   * Built once on first use, so createPanel, apply and validateOnApply all share the same panel
   * and its validation callbacks.
   */
  private val formPanel: DialogPanel by lazy {
    val useNewLayout = Registry.`is`("jupyter.server.form.segmented.buttons")
    if (useNewLayout) panel {
      row {
        // linkedMapOf keeps insertion order, so the managed option comes first; the map also
        // supplies each button's label by class.
        val elements = linkedMapOf(
          jupyterManagedServerConfClass() to JupyterBundle.message("Jupyter.servers.use.managed.server"),
          ConfiguredServerJupyterModuleConnectionSettings::class.java to JupyterBundle.message("Jupyter.servers.configured.server.no.colon"),
        )
        segmentedButton(elements.keys) { text = elements[it].orEmpty() }.bind(selectedJupyterModuleConnectionSettingsClass)
      }
      // True only while the managed class is selected. It shows the managed settings and, negated,
      // shows the URL field instead.
      val isManagedServerVisible = selectedJupyterModuleConnectionSettingsClass.transform { it == jupyterManagedServerConfClass() }
      row {
        panel {
          managedSettingsPanel(managedServerSettingsForm, module, ComponentPredicate.TRUE, disposable!!)
        }.visibleIf(isManagedServerVisible)
      }
      row {
        textField()
          .align(AlignX.FILL)
          .bindText({ url }, { value -> url = value.trim() })
          .applyToComponent { emptyText.text = JupyterBundle.message("jupyter.server.url.prompt") }
      }.layout(RowLayout.LABEL_ALIGNED).visibleIf(isManagedServerVisible.not())
    } else {
      panel {
        buttonsGroup {
          lateinit var rbManagedServer: Cell<JBRadioButton>
          row {
            // Each radio button carries a settings class as its value. rbManagedServer is assigned
            // here before the indented block uses its selected predicate.
            rbManagedServer = radioButton(JupyterBundle.message("Jupyter.servers.use.managed.server"), jupyterManagedServerConfClass())
          }
          indent {
            managedSettingsPanel(managedServerSettingsForm, module, rbManagedServer.selected, disposable!!)
          }
          row {
            val rbConfiguredServer =
              radioButton(JupyterBundle.message("Jupyter.servers.configured.server"), ConfiguredServerJupyterModuleConnectionSettings::class.java)
            textField()
              .align(AlignX.FILL)
              .bindText({ url }, { value -> url = value.trim() })
              .enabledIf(rbConfiguredServer.selected)
              .applyToComponent { emptyText.text = JupyterBundle.message("jupyter.server.url.prompt") }
          }.layout(RowLayout.LABEL_ALIGNED)
        }.bind(SettingsClassGetter(selectedJupyterModuleConnectionSettingsClass),
               SettingsClassSetter(selectedJupyterModuleConnectionSettingsClass))
      }
    }
  }

  override fun apply() {
    // Captured before any apply call, because applying pushes UI values into bound state and
    // super.isModified would afterwards see no difference.
    val wasModified = isModified()
    when (ManagedServerKind.get()) {
      // Only the EXTENDED kind applies the panel before validation; the other kinds rely on
      // super.apply alone.
      ManagedServerKind.EXTENDED -> formPanel.apply()
      ManagedServerKind.LEGACY,
      ManagedServerKind.RUN_CONF,
        -> {
      }
    }
    // Throws on the first non-warning problem, which stops apply before anything is saved.
    validateOnApply()

    super.apply()

    if (wasModified) {
      try {
        setSavedJupyterConnectionParameters(getConnectionParametersFromUI())
      }
      catch (_: ProcessCanceledException) {
        Messages.showInfoMessage(module.project, JupyterBundle.message("Jupyter.server.connection.canceled"), JupyterBundle.message("jupyter.colors.name"))
      }
      catch (t: Throwable) {
        Messages.showErrorDialog(module.project, t.message ?: t.toString(), JupyterBundle.message("jupyter.colors.name"))
      }
    }
  }

  /**
   * Example: saved parameters are a configured server and the user selects managed; this returns
   * true even if no bound field differs.
   */
  override fun isModified(): Boolean {
    val isManaged = selectedJupyterModuleConnectionSettingsClass.get() == jupyterManagedServerConfClass()
    val wasManaged = getSavedJupyterConnectionParameters() is ManagedServerJupyterModuleConnectionSettings
    if (wasManaged != isManaged) {
      return true
    }
    return super.isModified()
  }

  private fun validateOnApply() {
    // Each callback returns null when its field is valid; warnings are skipped, so only errors
    // block apply.
    val msg = formPanel.validateCallbacks
      .mapNotNull { it() }
      .firstOrNull { !it.warning }

    if (msg != null) {
      throw ConfigurationException(msg.message)
    }
  }

  override fun reset() {
    val settings = getSavedJupyterConnectionParameters()
    // Selecting the saved object's own class makes the matching option appear chosen, e.g. a
    // ConfiguredServerJupyterModuleConnectionSettings selects the URL option.
    selectedJupyterModuleConnectionSettingsClass.set(getSavedJupyterConnectionParameters().javaClass)
    when (settings) {
      is ManagedServerJupyterModuleConnectionSettings -> {
        managedServerSettingsForm.reset(settings)
      }
      is ConfiguredServerJupyterModuleConnectionSettings -> {
        url = settings.persistentConnectionPresentation()
      }
    }
    // Runs after url and the property are set, so the components pick up the values just loaded.
    super.reset()
  }

  private fun getConnectionParametersFromUI(): JupyterModuleConnectionSettings {
    val settings: JupyterModuleConnectionSettings
    when {
      // isAssignableFrom lets any managed settings subclass be handled by the managed form.
      ManagedServerJupyterModuleConnectionSettings::class.java.isAssignableFrom(selectedJupyterModuleConnectionSettingsClass.get()) -> {
        settings = managedServerSettingsForm.getConnectionSettingsFromUI()
      }
      ConfiguredServerJupyterModuleConnectionSettings::class.java.isAssignableFrom(selectedJupyterModuleConnectionSettingsClass.get()) -> {
        val text = url
        // The text is already trimmed, so input made only of spaces also fails here.
        if (text.isBlank()) {
          throw RuntimeConfigurationError(JupyterBundle.message("Jupyter.server.url.required"))
        }

        try {
          val uri = URI(text)
          val result = Ref<Any?>()
          val throwable = Ref<Throwable?>()
          val isCanceled = Ref(false)
          val title = JupyterBundle.message("Jupyter.servers.verifying.url")
          // Verify the server URL in a modal progress task
          ProgressManager
            .getInstance()
            .run(ChooseAuthHandlerTask(module.project, title, true, result, uri, throwable, isCanceled))

          // Cancellation is checked first, then a recorded error, then the result, so a cancelled
          // check never reports an error.
          if (isCanceled.get() == true) {
            throw ProcessCanceledException()
          }
          val error = throwable.get()
          if (error != null) {
            throw IllegalStateException(JupyterBundle.message("Jupyter.server.connection.error", text), error)
          }
          // The result is read as a pair of auth handler and URI. The stored URI is this returned
          // one, not the typed text, and a null result counts as malformed.
          val (handler, fixedUri) = result.get() as Pair<JupyterAuthHandler, URI>? ?: throw RuntimeConfigurationError(JupyterBundle.message("Jupyter.server.url.malformed"))
          settings = ConfiguredServerJupyterModuleConnectionSettings(fixedUri, handler)
        }
        catch (exception: MalformedURLException) {
          throw RuntimeConfigurationError(JupyterBundle.message("Jupyter.server.url.malformed.message", exception.message.toString()))
        }
      }
      else -> {
        // Reached only if the selected class is neither a managed nor a configured settings class.
        throw IllegalStateException("Unexpected class ${selectedJupyterModuleConnectionSettingsClass}")
      }
    }
    return settings
  }

  companion object {
    private fun ConfiguredServerJupyterModuleConnectionSettings.persistentConnectionPresentation(): String {
      // toASCIIString percent-encodes non-ASCII characters, so the URL field shows the encoded
      // form of the saved URI.
      return uri.toASCIIString()
    }
  }
}
