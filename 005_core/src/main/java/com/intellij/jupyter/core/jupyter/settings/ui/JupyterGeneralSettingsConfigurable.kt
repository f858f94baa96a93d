/*
 * Builds the Jupyter general settings page with the Kotlin UI DSL, binding each checkbox, integer
 * field and radio group to a value in the JupyterSettings instance, plus one field in
 * NotebookSettings. On reset the DSL reads each bound getter to fill the controls, and on apply it
 * calls each bound setter with what the user entered. Several setters first log a usage event
 * through a collector and only then store the new value, so the logged companion setting is the
 * one stored at that moment. apply wraps the base apply with a clone taken before and a
 * settingsChanged call after, so listeners receive both the pre- and post-apply states.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCollector
import com.intellij.notebooks.visualization.settings.NotebookSettings
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.panel

/**
 * The title comes from the bundle, while the help topic and id come from the companion constants
 * below.
 */
internal class JupyterGeneralSettingsConfigurable : BoundSearchableConfigurable(
  /* _title = */ JupyterBundle.message("settings.jupyter.general.display.name"),
  /* _helpTopic = */ JUPYTER_GENERAL_SETTINGS_HELP_TOPIC,
  /* _id = */ JUPYTER_DS_SETTINGS_ID) {

  companion object {
    private const val JUPYTER_DS_SETTINGS_ID = "jupyter.general.settings"
    private const val JUPYTER_GENERAL_SETTINGS_HELP_TOPIC = "reference.settings.jupyter"
  }

  override fun createPanel(): DialogPanel {
    val jupyterSettings = JupyterSettings.getInstance()

    return panel {
      // Declared before the groups so a checkbox cell stored in one row can drive enabledIf on the
      // radio group built right after it; reading either before its row assigns it would throw
      // UninitializedPropertyAccessException.
      lateinit var showInline: Cell<JBCheckBox>
      lateinit var showCodeCells: Cell<JBCheckBox>

      // Appearance group
      group(JupyterBundle.message("settings.jupyter.general.appearance.group")) {
        row {
          checkBox(JupyterBundle.message("settings.show.add.cell.popup"))
            .bindSelected(jupyterSettings::showAddCellPopupProperty)
        }.rowComment(JupyterBundle.message("settings.comment.reopen.editor"))
        row {
          checkBox(JupyterBundle.message("settings.show.run.configuration.actions.group"))
            .bindSelected(jupyterSettings::runConfigurationActionsGroupProperty)
        }.rowComment(JupyterBundle.message("settings.show.run.configuration.actions.group.comment"))
        row {
          checkBox(JupyterBundle.message("settings.invert.image.outputs.under.dark.theme"))
            .bindSelected(jupyterSettings::invertImageOutputsProperty)
        }.rowComment(JupyterBundle.message("settings.comment.reopen.editor"))
        row {
          // This field is stored in NotebookSettings rather than JupyterSettings, so the snapshot
          // taken in apply does not include its previous value.
          val notebookSettings = NotebookSettings.getInstance()
          label(JupyterBundle.message("settings.max.output.height.title"))
            .gap(RightGap.SMALL)
            .comment(JupyterBundle.message("settings.max.output.height.hint"))
          intTextField()
            .gap(RightGap.SMALL)
            .bindIntText(notebookSettings::maxOutputHeightProperty)
        }
        row {
          checkBox(JupyterBundle.message("settings.show.heading.numbers.in.structure"))
            .bindSelected(jupyterSettings::headingNumbersInStructureProperty)
        }.rowComment(JupyterBundle.message("settings.show.heading.numbers.in.structure.comment"))
        row {
          // The cell is kept so the radio group below can follow the checkbox's live state through
          // selected, before anything is applied.
          showCodeCells = checkBox(JupyterBundle.message("settings.show.python.cells.in.structure"))
            .bindSelected(jupyterSettings::showPythonCellsInStructureProperty)
        }
        // On reset, the radio button whose enum value equals showPythonCellsInStructureMode is
        // selected; on apply, the chosen button's enum is passed to the setter lambda.
        buttonsGroup(indent = true) {
          row {
            radioButton(
              JupyterBundle.message("settings.show.python.cells.all.code.cells"),
              JupyterStructureShowPythonCellsMode.ALL,
            ).comment(JupyterBundle.message("settings.show.python.cells.all.code.cells.comment"))
            radioButton(
              JupyterBundle.message("settings.show.python.cells.start.with.comments.cells"),
              JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT,
            ).comment(JupyterBundle.message("settings.show.python.cells.start.with.comments.comment"))
          }
        }
          .enabledIf(showCodeCells.selected)
          .bind(
            { jupyterSettings.showPythonCellsInStructureMode },
            { newValue -> jupyterSettings.showPythonCellsInStructureMode = newValue },
          )
      }

      // Markdown group
      group(JupyterBundle.message("settings.jupyter.general.markdown.group")) {
        row {
          label(JupyterBundle.message("settings.markdown.scale.percentage.prefix"))
            .gap(RightGap.SMALL)
            .comment(JupyterBundle.message("settings.comment.reopen.editor"))
          // bindIntText converts between the stored Int and the field's text, so the markdown
          // scale is saved as a whole number such as 120 for 120 percent.
          intTextField()
            .gap(RightGap.SMALL)
            .bindIntText(jupyterSettings::markdownScalePercentageProperty)
          label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
        }.layout(RowLayout.INDEPENDENT)

        row {
          checkBox(JupyterBundle.message("settings.autorun.markdown"))
            .bindSelected(jupyterSettings::autorunMarkdownProperty)
        }.rowComment(JupyterBundle.message("settings.autorun.markdown.tooltip"))
      }

      // Variables group
      group(JupyterBundle.message("settings.jupyter.general.variables.group")) {
        row {
          checkBox(JupyterBundle.message("settings.auto.display.variables.tool.window"))
            .bindSelected(jupyterSettings::autoDisplayVariablesProperty)
        }
        row {
          // The setter logs the new flag together with showInlineValuesMode as it is stored when
          // this setter runs, so a mode change in the same apply may not be reflected yet.
          showInline = checkBox(JupyterBundle.message("settings.show.inline.values.in.the.editor"))
            .bindSelected({ jupyterSettings.showInlineValues }, { value ->
              JupyterVarsCollector.SETTING_CHANGE_EVENT.log(value, jupyterSettings.showInlineValuesMode)
              // Stored only after logging, so the event is sent before the setting takes its new
              // value.
              jupyterSettings.showInlineValues = value
            })
        }
        buttonsGroup(indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line"), JupyterShowInlineValuesSettingMode.CURRENT_LINE)
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"), JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
          }
        }.enabledIf(showInline.selected).bind({ jupyterSettings.showInlineValuesMode }, { newValue ->
          JupyterVarsCollector.MODE_CHANGE_EVENT.log(newValue)
          // The mode event carries only the new enum value, and the value is stored after it is
          // logged.
          jupyterSettings.showInlineValuesMode = newValue
        })
      }

      group(JupyterBundle.message("settings.jupyter.general.execution.group")) {
        row {
          // Kept as a local cell because only the duration field in this same row depends on it;
          // its setter logs the flag together with the stored notification time.
          val enableNotification = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
            .bindSelected({ jupyterSettings.notifyCellExecution }, { value ->
              JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(value, jupyterSettings.cellNotificationTimeSec)
              jupyterSettings.notifyCellExecution = value
            })
            .gap(RightGap.SMALL)
          // Enabled only while the notify checkbox is ticked, so the duration stays editable just
          // when notifications are on.
          intTextField()
            .bindIntText({ jupyterSettings.cellNotificationTimeSec }, { value ->
              JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(value)
              jupyterSettings.cellNotificationTimeSec = value
            })
            .enabledIf(enableNotification.selected)
            .gap(RightGap.SMALL)

          label(JupyterBundle.message("settings.notify.after.execution.suffix")).gap(RightGap.SMALL)
        }.layout(RowLayout.INDEPENDENT)

        row {
          checkBox(JupyterBundle.message("settings.show.timestamp.on.execution.label"))
            .bindSelected(jupyterSettings::showTimestampOnExecutionProperty)
        }

        // Unlike the other radio groups, this one has no enabledIf, so its three modes (EXACT,
        // COMPACT, HIDDEN) can always be chosen.
        buttonsGroup(JupyterBundle.message("settings.execution.time.mode.title"), indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.execution.time.mode.detailed"), JupyterShowExecutionTimeMode.EXACT)
            radioButton(JupyterBundle.message("settings.execution.time.mode.compact"), JupyterShowExecutionTimeMode.COMPACT)
            radioButton(JupyterBundle.message("settings.execution.time.mode.hidden"), JupyterShowExecutionTimeMode.HIDDEN)
          }
        }.bind(
          { jupyterSettings.executionTimeShowMode },
          { newValue -> jupyterSettings.executionTimeShowMode = newValue }
        )
      }

      // Other options group
      group(JupyterBundle.message("settings.jupyter.general.other.group")) {
        row {
          checkBox(JupyterBundle.message("settings.remote.jupyter.variable.view"))
            .bindSelected(jupyterSettings::remoteJupyterVariableViewProperty)
        }.rowComment(JupyterBundle.message("settings.remote.jupyter.variable.view.tooltip"))
      }
    }
  }

  override fun apply() {
    // The clone must be taken before super.apply, which writes through the bindings into the same
    // instance getInstance returns; without it, old and new would be one object and every setting
    // would compare equal, for example a scale changed from 100 to 120 would look unchanged.
    val oldSettings = JupyterSettings.getInstance().clone()
    super.apply()
    // Passing both the snapshot and the now-updated instance lets settingsChanged compare each
    // field's before and after values.
    JupyterSettings.settingsChanged(oldSettings, JupyterSettings.getInstance())
  }
}
