/*
 * Builds the Jupyter settings page with the IDE's Kotlin UI DSL, binding each control to a
 * property of the JupyterDSSettings instance, except the last row, which binds to
 * NotebookSettings. Some bindings use custom setters that log a usage event before storing the new
 * value. When the user applies, a clone of the settings is taken first, the base class then writes
 * the UI values into the settings, and the old and new snapshots are published on the application
 * message bus. That order matters: the clone must exist before super.apply changes the settings.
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
import com.intellij.notebooks.visualization.settings.NotebookSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.intTextField
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

class JupyterDSSettingsConfigurable : BoundSearchableConfigurable(
  JupyterBundle.message("configurable.JupyterSettingsConfigurable.display.name"),
  JUPYTER_DS_HELP_TOPIC, JUPYTER_DS_SETTINGS_ID
) {
  companion object {
    /**
     * Passed to the base class as the configurable id, next to the help topic used for the help
     * link.
     */
    private const val JUPYTER_DS_SETTINGS_ID = "Jupyter Settings"
    private const val JUPYTER_DS_HELP_TOPIC = "reference.settings.jupyter"
  }

  override fun createPanel(): DialogPanel {
    val settings = JupyterDSSettings.getInstance()
    return panel {
      // Declared lateinit because the checkbox is assigned in a later row and read afterwards by
      // the radio group's enabledIf; reading it before that row runs would throw.
      lateinit var showInline: Cell<JBCheckBox>
      row {
        label(JupyterBundle.message("settings.markdown.scale.percentage.prefix"))
          .gap(RightGap.SMALL)
          .comment(JupyterBundle.message("settings.comment.reopen.editor"))
        intTextField()
          .gap(RightGap.SMALL)
          .bindIntText(settings::markdownScalePercentage)
        label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
      }.layout(RowLayout.INDEPENDENT)
      row {
        // The setter logs the new flag together with whatever notification duration is stored when
        // it runs, then saves the flag.
        val enableNotification = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
          .bindSelected({ settings.notifyCellExecution }, { JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(it, settings.cellNotificationTimeSec); settings.notifyCellExecution = it })
          .gap(RightGap.SMALL)
        // Enabled only while the checkbox above is ticked; its setter logs the new duration before
        // storing it.
        intTextField()
          .bindIntText({ settings.cellNotificationTimeSec }, { JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(it); settings.cellNotificationTimeSec = it })
          .enabledIf(enableNotification.selected)
          .gap(RightGap.SMALL)
        label(JupyterBundle.message("settings.notify.after.execution.suffix"))
          .gap(RightGap.SMALL)
      }.layout(RowLayout.INDEPENDENT)
      row {
        // The setter logs the new flag with the currently stored display mode, then saves the
        // flag.
        showInline = checkBox(JupyterBundle.message("settings.show.inline.values.in.the.editor"))
          .bindSelected({ settings.showInlineValues }, { JupyterVarsCollector.SETTING_CHANGE_EVENT.log(it, settings.showInlineValuesMode); settings.showInlineValues = it })
      }
      // Each radio button carries an enum constant; the selected one is written through the
      // property bound to this group below.
      val group = buttonsGroup(indent = true) {
        row {
          radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line"), JupyterShowInlineValuesSettingMode.CURRENT_LINE)
          radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"), JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
        }
      }
      // The group follows the checkbox: unticking it greys out both modes. The setter logs a
      // mode-change event before storing the chosen mode.
      group.enabledIf(showInline.selected).bind(
        MutableProperty(
          { settings.showInlineValuesMode },
          { JupyterVarsCollector.MODE_CHANGE_EVENT.log(it); settings.showInlineValuesMode = it },
        ))
      row {
        checkBox(JupyterBundle.message("settings.show.python.cells.in.structure"))
          .bindSelected(settings::showPythonCellsInStructure)
      }

      row {
        checkBox(JupyterBundle.message("settings.invert.image.outputs.under.dark.theme"))
          .bindSelected(settings::invertImageOutputsUnderDarkTheme)
          .comment(JupyterBundle.message("settings.comment.reopen.editor"))
      }

      row {
        checkBox(JupyterBundle.message("settings.autorun.markdown"))
          .bindSelected(settings::autoRunMarkdownCellOnFocusLeave)
          .comment(JupyterBundle.message("settings.autorun.markdown.tooltip"))
      }

      row {
        checkBox(JupyterBundle.message("settings.remote.jupyter.variable.view"))
          .bindSelected(settings::uploadLibsToRemoteServer)
          .comment(JupyterBundle.message("settings.remote.jupyter.variable.view.tooltip"))
      }

      row {
        checkBox(JupyterBundle.message("settings.show.add.cell.popup"))
          .bindSelected(settings::showAddCellPopUp)
          .comment(JupyterBundle.message("settings.comment.reopen.editor"))
      }

      // A titled group with its second argument set to true; unlike the inline-values group, its
      // setter stores the mode without logging an event.
      val group1 = buttonsGroup(JupyterBundle.message("settings.execution.time.mode.title"), true) {
        row {
          radioButton(JupyterBundle.message("settings.execution.time.mode.detailed"), JupyterShowExecutionTimeMode.EXACT)
          radioButton(JupyterBundle.message("settings.execution.time.mode.compact"), JupyterShowExecutionTimeMode.COMPACT)
          radioButton(JupyterBundle.message("settings.execution.time.mode.hidden"), JupyterShowExecutionTimeMode.HIDDEN)
        }
      }
      // Each radio button maps to one JupyterShowExecutionTimeMode constant, e.g. choosing the
      // compact one stores COMPACT.
      group1.bind(
        MutableProperty(
          { settings.executionTimeShowMode },
          { settings.executionTimeShowMode = it },
        )
      )

      row {
        // This row writes to NotebookSettings, not JupyterDSSettings, so its change is not part of
        // the snapshot published from apply.
        val notebookSettings = NotebookSettings.getInstance()
        label(JupyterBundle.message("settings.max.output.height.title"))
          .gap(RightGap.SMALL)
          .comment(JupyterBundle.message("settings.max.output.height.hint"))
        intTextField().gap(RightGap.SMALL).bindIntText(notebookSettings::outputMaxHeightInEditorLines)
      }
    }
  }

  override fun apply() {
    // Without this clone, the before and after values would both be the same mutated instance and
    // listeners could not see what changed.
    val previousJupyterDSSettings = JupyterDSSettings.getInstance().clone()
    super.apply()
    dsSettingsChanged(previousJupyterDSSettings, JupyterDSSettings.getInstance())
  }

  /**
   * syncPublisher notifies subscribers of the settings topic on the calling thread before this
   * method returns.
   */
  private fun dsSettingsChanged(before: JupyterDSSettings, after: JupyterDSSettings) {
    ApplicationManager.getApplication().messageBus
      .syncPublisher(JUPYTER_DS_SETTINGS_TOPIC)
      .settingsChanged(before, after)
  }
}
