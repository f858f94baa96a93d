/*
 * Holds the persisted application-level settings for the Jupyter editor, stored as XML and copied
 * as a bean through XmlSerializerUtil. getState returns the live instance and loadState copies
 * loaded fields into it, so the service object itself holds the state. clone makes a detached
 * copy, which pairs with settingsChanged. A caller can keep a before copy, change the instance,
 * then publish both to listeners on JUPYTER_SETTINGS_TOPIC.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "JupyterDSSettings", storages = [Storage("jupyter-ds-settings.xml")], category = SettingsCategory.UI)
class JupyterSettings : PersistentStateComponent<JupyterSettings>, Cloneable {

  var clearNotebooksWithoutOutputs: Boolean = true

  var alwaysClearNotebookOutputs: Boolean = false

  /**
   * Gives an inverted view of alwaysClearNotebookOutputs with no field of its own, so setting it
   * to true sets alwaysClearNotebookOutputs to false.
   */
  var askConfirmationCommitWithoutOutputsIfSizeMore: Boolean
    get() = !alwaysClearNotebookOutputs
    set(value) {
      alwaysClearNotebookOutputs = !value
    }

  var commitWithoutOutputsIfSizeMore: Int = 10

  var showInlineValues: Boolean = true

  var showInlineValuesMode: JupyterShowInlineValuesSettingMode = JupyterShowInlineValuesSettingMode.CURRENT_LINE

  var showRunConfigurationActionsGroup: Boolean = false

  var showPythonCellsInStructure: Boolean = false

  var showPythonCellsInStructureMode: JupyterStructureShowPythonCellsMode = JupyterStructureShowPythonCellsMode.ALL

  var showHeadingNumbersInStructure: Boolean = true

  var showHeadingNumbersInStructureMode: JupyterStructureShowHeadingNumbersMode = JupyterStructureShowHeadingNumbersMode.ALL

  var asciiColoringInErrorOutput: Boolean = true

  var remoteJupyterVariableView: Boolean = false

  var invertImageOutputsUnderDarkTheme: Boolean = true

  var showAddCellPopUp: Boolean = true

  var markdownScalePercentage: Int = 100

  var notifyCellExecution: Boolean = true

  var cellNotificationTimeSec: Int = 60

  var autoShowVariablesToolWindowOnExecution: Boolean = true

  var autoRunMarkdownCellOnFocusLeave: Boolean = true

  var uploadLibsToRemoteServer: Boolean = true

  var executionTimeShowMode: JupyterShowExecutionTimeMode = JupyterShowExecutionTimeMode.COMPACT

  var showExecutionTimeOnExecutionLabel: Boolean = false

  /**
   * Computed on each read with no backing field. Without JCEF support it is always SWING;
   * otherwise the registry option picks the mode, and unknown values fall back to SWING.
   */
  val markdownRenderMode: JupyterDSettingsMarkdownRenderMode
    get() = if (!JBCefApp.isSupported()) {
      JupyterDSettingsMarkdownRenderMode.SWING
    }
    else {
      JupyterDSettingsMarkdownRenderMode.getByValue(Registry.get("jupyter.editor.markdown.render.mode").selectedOption)
    }

  override fun getState(): JupyterSettings {
    return this
  }

  override fun loadState(state: JupyterSettings) {
    // Copies the loaded values onto this instance so code already holding the service sees them.
    XmlSerializerUtil.copyBean(state, this)
  }

  @Suppress("PublicApiImplicitType")
  public override fun clone(): JupyterSettings {
    val settings = JupyterSettings()
    XmlSerializerUtil.copyBean(this, settings)
    return settings
  }

  companion object {

    fun getInstance(): JupyterSettings {
      return service()
    }

    /**
     * Publishes synchronously on the application message bus, so listeners run before this
     * returns.
     */
    fun settingsChanged(before: JupyterSettings, after: JupyterSettings) {
      ApplicationManager
        .getApplication()
        .messageBus
        .syncPublisher<JupyterSettingsChangeListener>(JUPYTER_SETTINGS_TOPIC)
        .settingsChanged(before, after)
    }
  }
}
