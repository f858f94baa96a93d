/*
 * Edits how a module's managed Jupyter server is set up, in one of three modes picked by
 * ManagedServerKind.get(): legacy (interpreter and port), extended (interpreter, command-line
 * arguments and environment variables) and run configuration (a selected run configuration ID). A
 * form object holds the values. reset copies stored settings into it. The Kotlin UI DSL panels
 * built by managedSettingsPanel bind their controls to those values and write them back on apply.
 * getConnectionSettingsFromUI then turns the form back into a settings object for whichever mode
 * is current.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.ExecutionBundle
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.icons.AllIcons
import com.intellij.ide.ui.UINumericRange
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParametersSettings
import com.intellij.jupyter.core.jupyter.connections.MinimalPythonSdkUtil
import com.intellij.jupyter.core.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfiguration
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.jupyter.core.jupyter.ui.createNumericRangeValidationCallback
import com.intellij.jupyter.core.jupyter.ui.installBalloonValidation
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.plus
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.ui.EmptyIcon

import java.awt.Component
import java.lang.ref.WeakReference

import javax.swing.JComponent

import kotlin.reflect.KMutableProperty0

/**
 * Holds the edited values between reset, the panel's apply and getConnectionSettingsFromUI; only
 * the fields of the current mode are read back.
 */
class ManagedServerSettingsForm {
  /**
   * Legacy mode only; the panel's setter resolves a String path against allPythonSdks and turns
   * any other non-Sdk value into null.
   */
  private var sdk: Sdk? = null
  /**
   * Null when the port text field is left blank; otherwise the value has already been clamped into
   * portRange by jbIntTextField.
   */
  var port: Int? = null

  /**
   * Unique ID of the chosen run configuration, or null when the "create new" (None) item is
   * chosen.
   */
  private var settingsId: String? = null

  /**
   * Keeps an SDK only if it seems valid and is either local or accepted by at least one remote-SDK
   * filter extension. This runs during construction; sdkUtil is a getter without a backing field,
   * so it is usable even though it is declared below.
   */
  private val allPythonSdks = sdkUtil.allSdks
    .filterNot { sdk -> sdkUtil.isRemote(sdk) && JupyterPythonRemoteSdkFilter.EP.extensionList.none { it.sdkSupported(sdk) } || !sdkUtil.sdkSeemsValid(sdk) }

  /**
   * Observable storage for the extended mode; the panel builds its UI properties on top of these.
   */
  private val extendedFields = ManagedServerSettingsFormExtendedFieldsClosure()

  /**
   * Resolved on every access rather than cached.
   */
  private val sdkUtil get() = MinimalPythonSdkUtil.getInstance()

  /**
   * Each branch sets only the fields of its own settings type, so fields of the other modes keep
   * whatever they held before; unlisted settings types change nothing.
   */
  fun reset(settings: ManagedServerJupyterModuleConnectionSettings) {
    when (settings) {
      is LegacyManagedServerJupyterModuleConnectionSettings -> {
        // Looks the path up only among the filtered SDKs, not among every SDK the project knows.
        sdk = sdkUtil.findSdkByPath(allPythonSdks, settings.sdkHomePath)
        port = settings.port
      }
      is RunConfigurationManagedServerJupyterModuleConnectionSettings -> settingsId = settings.settingsId
      is ExtendedManagedServerJupyterModuleConnectionSettings -> {
        // An empty stored name yields no SDK. A name that matches no known SDK still yields an SDK
        // object carrying that name when the Python SDK type is available, so
        // getConnectionSettingsFromUI writes the same name back.
        extendedFields.sdk.set(
          sdkUtil
            .run {
              if (settings.sdkName.isNotEmpty()) {
                findSdkByKey(settings.sdkName) ?: pythonSdkType?.let {
                  ProjectJdkTable.getInstance().createSdk(settings.sdkName, it)
                }
              }
              else
                null
            }
        )
        extendedFields.argv.set(settings.argv)
        extendedFields.environmentVariables.set(settings.environmentVariables)
      }
    }
  }

  /**
   * The mode is read again here, so the result follows the current kind rather than the type last
   * passed to reset.
   */
  fun getConnectionSettingsFromUI(): ManagedServerJupyterModuleConnectionSettings = when (ManagedServerKind.get()) {
    ManagedServerKind.LEGACY -> LegacyManagedServerJupyterModuleConnectionSettings(sdk?.homePath, port)
    ManagedServerKind.EXTENDED ->
      ExtendedManagedServerJupyterModuleConnectionSettings(
        extendedFields.argv.get(),
        extendedFields.environmentVariables.get(),
        extendedFields.sdk.get()?.name.orEmpty(),
      )
    ManagedServerKind.RUN_CONF -> RunConfigurationManagedServerJupyterModuleConnectionSettings(settingsId)
  }

  /**
   * Lets the run-configuration combo box use any item type; items are mapped to settings IDs with
   * comboBoxItemToSettingsId.
   */
  interface RunConfigurationsPanelExtension<ComboBoxItem> {
    fun renderRunConfListCell(value: ComboBoxItem?): Component
    fun makeComboBoxItems(module: Module): List<ComboBoxItem>
    fun comboBoxItemToSettingsId(item: ComboBoxItem): String?
    fun defaultComboBoxItem(module: Module): ComboBoxItem

    companion object {
      /**
       * Fetched as an application service; when none is registered, the exception reports the
       * class loader and the current client ID to help trace the failed lookup.
       */
      fun instance(): RunConfigurationsPanelExtension<*> =
        ApplicationManager.getApplication().getService(RunConfigurationsPanelExtension::class.java)
          ?: throw RuntimeException(
            "Cannot find service ${RunConfigurationsPanelExtension::class.java.name} (classloader=${RunConfigurationsPanelExtension::class.java.classLoader}, client=${ClientId.currentOrNull})"
          )
    }

    /**
     * Built-in implementation whose item list starts with None, then an optional Invalid entry,
     * then one Valid entry per Jupyter server run configuration.
     */
    class Default : RunConfigurationsPanelExtension<Default.ComboBoxItem> {
      sealed interface ComboBoxItem {
        object None : ComboBoxItem
        data class Valid(val settings: RunnerAndConfigurationSettings) : ComboBoxItem
        data class Invalid(val settingsId: String) : ComboBoxItem
      }

      /**
       * Example: if the module is stored with settingsId "a" and no Jupyter run configuration has
       * that unique ID, the result is [None, Invalid("a"), Valid(each configuration)...].
       */
      override fun makeComboBoxItems(module: Module): List<ComboBoxItem> {
        val result = mutableListOf<ComboBoxItem>()

        result += ComboBoxItem.None

        val project = module.project

        val validJupyterConfigurations = RunManager.getInstance(project)
          .allSettings
          .filter { it.configuration is JupyterServerRunConfiguration }

        // Reads the module's saved connection settings, not the form's current value.
        val c = JupyterConnectionParametersSettings.getInstance(module.project).getConnectionParametersForModule(module)
        when (c) {
          is ConfiguredServerJupyterModuleConnectionSettings,
          is ClassicManagedServerJupyterModuleConnectionSettings,
          -> {}
          is RunConfigurationManagedServerJupyterModuleConnectionSettings -> {
            val settingsId = c.settingsId
            if (settingsId != null) {
              // Keeps a stored ID that no longer matches any run configuration selectable and
              // visible, so it can be shown with an error icon.
              if (!validJupyterConfigurations.any { it.uniqueID == settingsId }) {
                result += ComboBoxItem.Invalid(settingsId)
              }
            }
          }
        }

        result += validJupyterConfigurations.map { ComboBoxItem.Valid(it) }

        return result
      }

      /**
       * Inverse of the item list: None maps to null, which matches a form with no settingsId.
       */
      override fun comboBoxItemToSettingsId(item: ComboBoxItem): String? =
        when (item) {
          ComboBoxItem.None -> null
          is ComboBoxItem.Valid -> item.settings.uniqueID
          is ComboBoxItem.Invalid -> item.settingsId
        }

      override fun defaultComboBoxItem(module: Module): ComboBoxItem = ComboBoxItem.None

      /**
       * A null value is drawn like None; the empty 16-pixel icon keeps its text aligned with the
       * rows that have icons.
       */
      override fun renderRunConfListCell(value: ComboBoxItem?): Component =
        when (value) {
          null, ComboBoxItem.None -> JBLabel(JupyterBundle.message("jupyter.managed.server.settings.run.configuration.create.new"), EmptyIcon.create(16), JBLabel.LEFT)
          is ComboBoxItem.Valid -> JBLabel(value.settings.name, value.settings.configuration.icon, JBLabel.LEFT)
          is ComboBoxItem.Invalid -> JBLabel(JupyterBundle.message("Jupyter.managed.server.settings.invalid.run.configuration", value.settingsId), AllIcons.General.Error, JBLabel.LEFT)
        }
    }
  }

  companion object {
    /**
     * Default 8888, allowed range 1 to 65535.
     */
    private val portRange = UINumericRange(8888, 1, 65535)

    /**
     * Text field bound to a nullable Int: null shows as empty text.
     */
    private fun Row.jbIntTextField(prop: KMutableProperty0<Int?>, range: UINumericRange? = null, @NlsContexts.StatusText emptyText: String) =
      textField()
        .columns(10)
        .bindText(
          {
            (prop.get() ?: "").toString()
          },
          {
            // Blank text clears the value. Non-numeric text leaves the old value unchanged. A
            // number is clamped to the range when one is given, so "70000" is stored as 65535 and
            // "0" as 1.
            if (it.isBlank()) {
              prop.set(null)
            }
            else {
              val integer = it.toIntOrNull()
              if (integer != null) {
                prop.set(range?.fit(integer) ?: integer)
              }
            }
          },
        )
        .applyToComponent { this.emptyText.text = emptyText }

    /**
     * Chooses the panel for the current mode; predicate enables or disables its rows, and
     * formDisposable bounds the listeners of the run-configuration mode.
     */
    fun Panel.managedSettingsPanel(form: ManagedServerSettingsForm,
                                   module: Module,
                                   predicate: ComponentPredicate,
                                   formDisposable: Disposable) {
      when (ManagedServerKind.get()) {
        ManagedServerKind.LEGACY -> legacyManagedSettingsPanel(form, module, predicate)
        ManagedServerKind.EXTENDED -> {
          // Stored before the extended panel is built, and kept as a weak reference so the form
          // does not hold the module alive.
          form.extendedFields.moduleRef = WeakReference(module)
          extendedManagedSettingsPanel(form, module, predicate)
        }
        ManagedServerKind.RUN_CONF -> RunConfigurationsPanelExtension.instance().managedSettingsPanelViaRunConfigurations(this, form, module, predicate, formDisposable)
      }
    }

    /**
     * Wires three pieces together: an item list kept current from run manager events, a
     * selected-item property that follows it, and a combo box model. Listeners registered after
     * changes of each property receive the model.
     */
    private fun <ComboBoxItem> RunConfigurationsPanelExtension<ComboBoxItem>.managedSettingsPanelViaRunConfigurations(
      panel: Panel,
      form: ManagedServerSettingsForm,
      module: Module,
      predicate: ComponentPredicate,
      formDisposable: Disposable,
    ) {
      val comboBoxItemsProperty = jupyterRunConfComboBox(module, formDisposable)
      val runConfigurationProperty = jupyterRunConfigurationProperty(panel, module, comboBoxItemsProperty, form)
      val comboBoxModel = CollectionComboBoxModel(comboBoxItemsProperty.get())
      comboBoxItemsProperty.afterChange(ManagedServerSettingsFormCompanionManagedSettingsPanelViaRunConfigurationsClosure(comboBoxModel))
      runConfigurationProperty.afterChange(ManagedServerSettingsFormCompanionManagedSettingsPanelViaRunConfigurationsClosure2(comboBoxModel))

      panel.row(JupyterBundle.message("jupyter.managed.server.settings.run.configuration.row")) {
        comboBox(comboBoxModel, { list, value, index, isSelected, cellHasFocus ->
          renderRunConfListCell(value)
        })
          .bindItem(runConfigurationProperty)
          .onIsModified {
            // Compares by settings ID rather than item equality, so the panel counts as modified
            // only when the chosen run configuration actually differs.
            comboBoxItemToSettingsId(runConfigurationProperty.get()) != form.settingsId
          }
          .onApply {
            form.settingsId = comboBoxItemToSettingsId(runConfigurationProperty.get())
          }
        link(JupyterBundle.message("jupyter.managed.server.settings.run.configuration.link.browse.all")) { actionEvent ->
          val action = ActionUtil.getAction("editRunConfigurations")!!
          ActionUtil.invokeAction(action, actionEvent.source as JComponent, "unknown", null, null)
        }
      }.enabledIf(predicate)
    }

    /**
     * The initial and reset selection is the first item whose settings ID equals form.settingsId,
     * so the item list must contain such an item. With Default, a null ID matches None.
     */
    private fun <ComboBoxItem> RunConfigurationsPanelExtension<ComboBoxItem>.jupyterRunConfigurationProperty(
      panel: Panel,
      module: Module,
      comboBoxItemsProperty: ObservableMutableProperty<List<ComboBoxItem>>,
      form: ManagedServerSettingsForm
    ): AtomicProperty<ComboBoxItem> {
      fun defaultSelectedComboBoxItem(): ComboBoxItem =
        comboBoxItemsProperty.get().first { form.settingsId == comboBoxItemToSettingsId(it) }

      val runConfigurationProperty = AtomicProperty(defaultSelectedComboBoxItem())
      // Re-selects from form.settingsId whenever the panel is reset, for example after
      // reset(settings) changed it.
      panel.onReset {
        runConfigurationProperty.set(defaultSelectedComboBoxItem())
      }
      // When a refresh of the item list drops the selected item, for instance because its run
      // configuration was removed, the selection falls back to the extension's default item.
      comboBoxItemsProperty.afterChange {
        if (!comboBoxItemsProperty.get().contains(runConfigurationProperty.get())) {
          runConfigurationProperty.set(defaultComboBoxItem(module))
        }
      }
      return runConfigurationProperty
    }

    private fun <ComboBoxItem> RunConfigurationsPanelExtension<ComboBoxItem>.jupyterRunConfComboBox(
      module: Module,
      formDisposable: Disposable
    ): ObservableMutableProperty<List<ComboBoxItem>> {
      // Reloads the combo box items of this module from the extension
      fun makeComboBoxItems(): List<ComboBoxItem> = this@jupyterRunConfComboBox.makeComboBoxItems(module)

      // Seeded with the default item only because the property needs an initial value; it is
      // replaced at once with the full list.
      val comboBoxItemsProperty: ObservableMutableProperty<List<ComboBoxItem>> = AtomicProperty(listOf(defaultComboBoxItem(module)))
      comboBoxItemsProperty.set(makeComboBoxItems())

      // The connection is disposed with formDisposable, which ends the run manager subscription
      // when the form goes away.
      val connection = module.project.messageBus.connect(formDisposable)

      // The listener gets only a weak reference, so the subscription does not keep the item
      // property alive.
      val runConfigurationsPropertyRef = WeakReference(comboBoxItemsProperty)

      connection.subscribe(RunManagerListener.TOPIC, ManagedServerSettingsFormCompanionJupyterRunConfComboBoxClosure1x1(runConfigurationsPropertyRef, connection, this, module))

      return comboBoxItemsProperty
    }

    /**
     * Legacy mode: an interpreter combo box (only when a renderer is available) and a port field.
     */
    private fun Panel.legacyManagedSettingsPanel(form: ManagedServerSettingsForm, module: Module, predicate: ComponentPredicate) {
      // A leading null entry gives the combo box a "no interpreter" choice.
      val pythonSdks: MutableList<Sdk?> = form.allPythonSdks.toMutableList<Sdk?>().apply { this.add(0, null) }
      val modelSdk = ModuleRootManager.getInstance(module).sdk

      // When no renderer is provided for the module's SDK, the interpreter row is left out
      // entirely.
      val interpreterComboBox = PySdkListCellRendererProvider.getRenderer(modelSdk)?.let {
        ComboBox(CollectionComboBoxModel(pythonSdks, null), 100).apply { this.renderer = it }
      }
      if (interpreterComboBox != null) {
        row(JupyterBundle.message("Jupyter.managed.server.settings.python.interpreter")) {
          cell(interpreterComboBox)
            .align(AlignX.FILL)
            .bind(ManagedServerSettingsFormCompanionLegacyManagedSettingsPanelClosure1x1, ManagedServerSettingsFormCompanionLegacyManagedSettingsPanelClosure1x2, MutableProperty<Any?>({ form.sdk }, { form.sdk = when (it) {
              is Sdk -> it
              is String -> MinimalPythonSdkUtil.getInstance().findSdkByPath(form.allPythonSdks, it)
              else -> null
            } }))

          // When the module's own SDK was filtered out of the list (for example an unsupported
          // remote one), an empty selection shows a warning that only local interpreters can be
          // used.
          if (!form.allPythonSdks.contains(modelSdk)) {
            interpreterComboBox.installBalloonValidation {
              if (it.selectedItem == null) JupyterBundle.message("Jupyter.servers.managed.server.use.only.local.python.interpreter.warning") else null
            }
          }
        }.enabledIf(predicate)
      }
      row(JupyterBundle.message("Jupyter.managed.server.settings.port")) {
        // The field's empty text is shown when the port is null.
        jbIntTextField(form::port, portRange, JupyterBundle.message("Jupyter.servers.managed.server.dynamic.port"))
          .validationOnApply(createNumericRangeValidationCallback(portRange, "Port"))
      }.enabledIf(predicate)
    }

    /**
     * Extended mode. Its SDK list is filtered differently from allPythonSdks: every filter
     * extension must accept the SDK for this module, which keeps all SDKs when no extension is
     * registered.
     */
    private fun Panel.extendedManagedSettingsPanel(form: ManagedServerSettingsForm, module: Module, predicate: ComponentPredicate) {
      val graph = PropertyGraph()

      val allPythonSdks = MinimalPythonSdkUtil.getInstance().allSdks
        .filter { sdk -> JupyterPythonRemoteSdkFilter.EP.extensionList.all { it.sdkSupported(sdk, module) } }

      // Wraps the stored SDK in an SdkHolder UI property that follows the storage property,
      // reports the panel as modified when the two differ, and copies the value back on apply.
      val sdkUiProperty = with(form.extendedFields.sdk) {
        graph
          .property(SdkHolder(this.get()))
          .also { it.dependsOn(this, ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelInlinedMakeUiPropertyFromStoragePropertyClosure(this)) }
          .also { propertyUi ->
            onIsModified(ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelInlinedMakeUiPropertyFromStoragePropertyClosure2(this, propertyUi))
          }
          .also { propertyUi ->
            onApply(ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelInlinedMakeUiPropertyFromStoragePropertyClosure3(this, propertyUi))
          }
      }
      extendedManagedSettingsPanelImpl(
        module,
        allPythonSdks,
        predicate,
        sdkUiProperty,
        makeUiPropertyFromStorageProperty(graph, form.extendedFields.argv),
        makeUiPropertyFromStorageProperty(graph, form.extendedFields.environmentVariables),
      )
    }

    /**
     * Builds the extended rows; the interpreter row exists only when a renderer can be made for
     * the module.
     */
    private fun Panel.extendedManagedSettingsPanelImpl(
      module: Module,
      allPythonSdks: Collection<Sdk>,
      predicate: ComponentPredicate,
      sdk: GraphProperty<SdkHolder>,
      argv: GraphProperty<String>,
      environmentVariables: GraphProperty<Map<String, String>>,
    ) {
      makePySdkListCellRenderer(module)?.let { renderer ->

        buttonsGroup {
          row(JupyterBundle.message("Jupyter.managed.server.settings.python.interpreter")) {
            // The list starts with SdkHolder(null), so "no interpreter" can be selected.
            comboBox(allPythonSdks.mapTo(mutableListOf(SdkHolder(null)), { SdkHolder(it) }), renderer)
              .bindItem(sdk)
              .align(AlignX.FILL + AlignY.TOP)
              .applyToComponent {
                // Lets the combo box shrink below its preferred size while still asking for a
                // 300-pixel width.
                usePreferredSizeAsMinimum = false
                setMinimumAndPreferredWidth(300)
              }
          }
        }.enabledIf(predicate)
      }
      row(JupyterBundle.message("Jupyter.managed.server.settings.command.line.arguments")) {
        expandableTextField()
          .bindText(argv)
          .align(AlignX.FILL + AlignY.TOP)
      }.enabledIf(predicate)
      // The environment field exchanges a map of variables with the UI property through the two
      // accessor objects passed to MutableProperty.
      row(JupyterBundle.message("Jupyter.managed.server.settings.environment.variables")) {
        cell(EnvironmentVariablesTextFieldWithBrowseButton())
          .bind(
            { it.envs },
            { c, v -> c.envs = v },
            with(environmentVariables) {
              MutableProperty(
                ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelImplClosure3x3x1(this),
                ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelImplClosure3x3x2(this),
              )
            },
          )
          .comment(ExecutionBundle.message("environment.variables.fragment.hint"))
          .align(AlignX.FILL + AlignY.TOP)
      }.enabledIf(predicate)
    }
  }
}
