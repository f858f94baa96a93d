/*
 * Persistent notebook editor settings, saved to XML under the UI settings category. The platform
 * reads this instance through getState and copies saved values into it through loadState. clone
 * builds a separate copy of the properties. markdownRenderMode is not stored: it is computed from
 * JCEF support and a registry option.
 */
package com.intellij.jupyter.core.editor.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "JupyterDSSettings", storages = [Storage("jupyter-ds-settings.xml")], category = SettingsCategory.UI)
class JupyterDSSettings : PersistentStateComponent<JupyterDSSettings>, Cloneable {
  var showInlineValues = true
  var showInlineValuesMode = JupyterShowInlineValuesSettingMode.CURRENT_LINE
  var showPythonCellsInStructure = false
  var invertImageOutputsUnderDarkTheme = true
  var showAddCellPopUp = true
  var markdownScalePercentage = 100
  var notifyCellExecution = true
  var cellNotificationTimeSec = 60

  var autoRunMarkdownCellOnFocusLeave = true

  var uploadLibsToRemoteServer = true

  var executionTimeShowMode = JupyterShowExecutionTimeMode.COMPACT
  var showTimestampOnExecution = false

  var showVariablesToolWindow = true

  var commitWithoutOutputClearNotebooksOutputs = true
  var askCommitWithoutOutput = true
  var askCommitWithoutOutputValue = 10
  var alwaysClearOutput = false

  /**
   * Computed on each read, with no backing field; SWING is forced whenever JCEF is unsupported,
   * whatever the registry says.
   */
  val markdownRenderMode: MarkdownRenderMode
    get() {
      if (!JBCefApp.isSupported()) {
        return MarkdownRenderMode.SWING
      }
      val registryOption = Registry.get("jupyter.editor.markdown.render.mode").selectedOption
      return MarkdownRenderMode.getByValue(registryOption)
    }

  override fun getState(): JupyterDSSettings = this

  override fun loadState(state: JupyterDSSettings) {
    // Copies values into the existing instance, so anyone holding the service sees the loaded
    // values.
    XmlSerializerUtil.copyBean(state, this)
  }

  public override fun clone(): JupyterDSSettings {
    val bean = JupyterDSSettings()
    XmlSerializerUtil.copyBean(this, bean)

    return bean
  }

  enum class MarkdownRenderMode(val value: String) {
    SWING("swing"),
    NOTEBOOK_CEF("notebook_cef");

    companion object {
      fun getByValue(value: String?): MarkdownRenderMode {
        // A null or unknown registry value falls back to SWING.
        return entries.firstOrNull { it.value == value } ?: SWING
      }
    }
  }

  companion object {
    val instance: JupyterDSSettings
      get() = service()
  }
}
