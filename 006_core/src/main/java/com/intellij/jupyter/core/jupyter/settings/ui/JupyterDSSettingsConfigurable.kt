/*
 * Provides the Jupyter page in the IDE settings, built with the Kotlin UI DSL over the shared
 * JupyterDSSettings instance. createPanel binds each control to a settings property, either
 * through getter and setter lambdas or through closure objects built from settings. Several of the
 * inline setters log the new value to usage statistics before storing it. When the user applies
 * the page, apply first reads the settings and then lets the base class write the bound values. It
 * then broadcasts the before and after objects on JUPYTER_DS_SETTINGS_TOPIC.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JUPYTER_DS_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterDSSettingsChangeListener
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

/**
 * Passed to the base constructor as the help topic of this page.
 */
private const val JUPYTER_DS_HELP_TOPIC = "settings.data_science"
/**
 * Passed to the base constructor as the configurable id, which identifies the page apart from its
 * localized display name.
 */
private const val JUPYTER_DS_SETTINGS_ID = "Jupyter Settings"

class JupyterDSSettingsConfigurable: BoundSearchableConfigurable(
  JupyterBundle.message("configurable.JupyterSettingsConfigurable.display.name"),
  JUPYTER_DS_HELP_TOPIC,
  JUPYTER_DS_SETTINGS_ID
) {
  /**
   * Controls are enabled or disabled from the live selection of other controls, while stored
   * values change only when the panel's bindings are applied.
   */
  override fun createPanel(): DialogPanel {
    val settings = JupyterDSSettings.getInstance()
    return panel {
      // Assigned in the inline-values row and read by the enabledIf of the mode group further
      // down, so that row must stay before the group; reading it earlier would throw.
      lateinit var showInline: Cell<JBCheckBox>

      row {
        label(JupyterBundle.message("settings.markdown.scale.percentage.prefix")).gap(RightGap.SMALL).comment(
          JupyterBundle.message("settings.comment.reopen.editor"))

        // Integer field placed between the prefix and suffix labels, bound through a closure
        // object constructed from settings.
        intTextField()
          .gap(RightGap.SMALL)
          .bindIntText(JupyterDSSettingsConfigurableCreatePanelClosure1x1x1(settings))

        label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
      }.layout(RowLayout.INDEPENDENT)

      row {
        // The setter logs the new flag together with the notification delay currently stored, then
        // stores the flag.
        val enableNotification = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
          .bindSelected({ settings.notifyCellExecution }, { value ->
            JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(value, settings.cellNotificationTimeSec)
            settings.notifyCellExecution = value
          })
          .gap(RightGap.SMALL)
        // Delay in seconds before the notification; its setter logs the new value before storing
        // it, and the field is disabled whenever the checkbox to its left is unchecked.
        intTextField()
          .bindIntText(
            { settings.cellNotificationTimeSec },
            { value ->
              JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(value)
              settings.cellNotificationTimeSec = value
            })
          .enabledIf(enableNotification.selected)
          .gap(RightGap.SMALL)
        label(JupyterBundle.message("settings.notify.after.execution.suffix")).gap(RightGap.SMALL)
      }.layout(RowLayout.INDEPENDENT)

      row {
        // The setter logs the new flag along with the stored display mode before changing the
        // flag; the checkbox also drives whether the mode group below is enabled.
        showInline = checkBox(JupyterBundle.message("settings.show.inline.values.in.the.editor"))
          .bindSelected({ settings.showInlineValues }, { value ->
            JupyterVarsCollector.SETTING_CHANGE_EVENT.log(value, settings.showInlineValuesMode)
            settings.showInlineValues = value
          })
      }

      // Indented radio pair choosing where inline values appear; it is enabled only while the
      // inline-values checkbox is selected, and each chosen mode is logged before it is stored.
      buttonsGroup(indent = true) {
        row {
          radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line"),
                      JupyterShowInlineValuesSettingMode.CURRENT_LINE)
          radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"),
                      JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
        }
      }.enabledIf(showInline.selected)
        .bind({ settings.showInlineValuesMode }, { newValue ->
          JupyterVarsCollector.MODE_CHANGE_EVENT.log(newValue)
          settings.showInlineValuesMode = newValue
        })

      // The remaining checkboxes bind through closure objects constructed from settings rather
      // than inline getter and setter lambdas.
      row {
        checkBox(JupyterBundle.message("settings.show.python.cells.in.structure"))
          .bindSelected(JupyterDSSettingsConfigurableCreatePanelClosure1x7x1(settings))
      }

      row {
        checkBox(JupyterBundle.message("settings.invert.image.outputs.under.dark.theme"))
          .bindSelected(JupyterDSSettingsConfigurableCreatePanelClosure1x8x1(settings))
          .comment(JupyterBundle.message("settings.comment.reopen.editor"))
      }

      row {
        checkBox(JupyterBundle.message("settings.autorun.markdown"))
          .bindSelected(JupyterDSSettingsConfigurableCreatePanelClosure1x9x1(settings))
          .comment(JupyterBundle.message("settings.autorun.markdown.tooltip"))
      }

      row {
        checkBox(JupyterBundle.message("settings.remote.jupyter.variable.view"))
          .bindSelected(JupyterDSSettingsConfigurableCreatePanelClosure1x10x1(settings))
          .comment(JupyterBundle.message("settings.remote.jupyter.variable.view.tooltip"))
      }

      row {
        checkBox(JupyterBundle.message("settings.show.add.cell.popup"))
          .bindSelected(JupyterDSSettingsConfigurableCreatePanelClosure1x11x2(settings))
          .comment(JupyterBundle.message("settings.comment.reopen.editor"))
      }

      // Titled group of three exclusive execution-time modes; unlike the inline-values mode, a
      // change here is stored without logging an event.
      buttonsGroup(JupyterBundle.message("settings.execution.time.mode.title"), indent = true) {
        row {
          radioButton(JupyterBundle.message("settings.execution.time.mode.detailed"), JupyterShowExecutionTimeMode.EXACT)
          radioButton(JupyterBundle.message("settings.execution.time.mode.compact"), JupyterShowExecutionTimeMode.COMPACT)
          radioButton(JupyterBundle.message("settings.execution.time.mode.hidden"), JupyterShowExecutionTimeMode.HIDDEN)
        }
      }.bind({ settings.executionTimeShowMode }, { newValue ->
        settings.executionTimeShowMode = newValue
      })
    }
  }

  override fun apply() {
    // Read before super.apply, which writes the panel's bound values into the settings instance,
    // so that listeners can compare the earlier state with the updated one.
    val previousJupyterDSSettings = JupyterDSSettings.getInstance().clone()
    super.apply()
    // Published on every apply, whether or not any value differs, so listeners have to compare
    // before and after themselves.
    dsSettingsChanged(previousJupyterDSSettings, JupyterDSSettings.getInstance())
  }

  /**
   * syncPublisher delivers the call to subscribed listeners synchronously on the calling thread,
   * so apply returns only after they finish.
   */
  private fun dsSettingsChanged(before: JupyterDSSettings, after: JupyterDSSettings) {
    (ApplicationManager.getApplication().messageBus.syncPublisher(JUPYTER_DS_SETTINGS_TOPIC) as JupyterDSSettingsChangeListener)
      .settingsChanged(before, after)
  }
}
