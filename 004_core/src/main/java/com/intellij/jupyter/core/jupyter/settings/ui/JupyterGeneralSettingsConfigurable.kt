/*
 * Builds the Jupyter general settings page with the Kotlin UI DSL, binding each checkbox, number
 * field and radio group to a property of the JupyterSettings instance, except the maximum output
 * height, which is bound to NotebookSettings. The DSL loads the stored values into the controls on
 * reset and writes the edited values back on apply. apply is overridden to snapshot the settings
 * first and then pass the old and new states to JupyterSettings.settingsChanged. Three radio
 * groups are enabled only while their controlling checkbox is ticked, and a few setters log a
 * usage event before they store the new value.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowHeadingNumbersMode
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
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

/**
 * Searchable settings page whose display name comes from the bundle and whose help topic and id
 * come from the companion constants.
 */
class JupyterGeneralSettingsConfigurable : BoundSearchableConfigurable(
  JupyterBundle.message("settings.jupyter.general.display.name"),
  JUPYTER_GENERAL_SETTINGS_HELP_TOPIC,
  JUPYTER_DS_SETTINGS_ID) {
  override fun createPanel(): DialogPanel {
    // Fetched once, so every getter and setter lambda below reads and writes this same instance,
    // which is also the one apply clones and compares.
    val settings = JupyterSettings.getInstance()
    return panel {
      // These are lateinit because each is assigned inside a row lambda and read later by a
      // buttonsGroup's enabledIf. The assigning row must be built before the group that reads it,
      // or the read throws UninitializedPropertyAccessException.
      lateinit var showInline: Cell<JBCheckBox>
      lateinit var showCodeCells: Cell<JBCheckBox>
      lateinit var showHeadingNumbers: Cell<JBCheckBox>
      group(JupyterBundle.message("settings.jupyter.general.appearance.group")) {
        row {
          checkBox(JupyterBundle.message("settings.show.add.cell.popup"))
            .bindSelected(settings::showAddCellPopUp)
            .comment(JupyterBundle.message("settings.comment.reopen.editor"))
        }
        row {
          checkBox(JupyterBundle.message("settings.show.run.configuration.actions.group"))
            .bindSelected(settings::showRunConfigurationActionsGroup)
            .comment(JupyterBundle.message("settings.show.run.configuration.actions.group.comment"))
        }
        row {
          checkBox(JupyterBundle.message("settings.invert.image.outputs.under.dark.theme"))
            .bindSelected(settings::invertImageOutputsUnderDarkTheme)
            .comment(JupyterBundle.message("settings.comment.reopen.editor"))
        }
        // This value lives in NotebookSettings, so it is not part of the JupyterSettings snapshot
        // and is never reported through settingsChanged in apply.
        row(JupyterBundle.message("settings.max.output.height.title")) {
          intTextField()
            .commentRight(JupyterBundle.message("settings.max.output.height.hint"))
            .gap(RightGap.SMALL)
            .bindIntText(NotebookSettings.getInstance()::maxOutputHeight)
        }
        row {
          showCodeCells = checkBox(JupyterBundle.message("settings.show.python.cells.in.structure"))
            .bindSelected(settings::showPythonCellsInStructure)
        }
        // The radios stay disabled while the show-Python-cells checkbox is unticked. enabledIf
        // follows the checkbox's live state, so ticking it enables the radios at once, before
        // apply. bind maps the chosen radio to a JupyterStructureShowPythonCellsMode value.
        buttonsGroup(indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.show.python.cells.all.code.cells"),
                        JupyterStructureShowPythonCellsMode.ALL)
          }
          row {
            radioButton(JupyterBundle.message("settings.show.python.cells.start.with.comments.cells"),
                        JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT)
              .comment(JupyterBundle.message("settings.show.python.cells.start.with.comments.comment"))
          }
        }.enabledIf(showCodeCells.selected).bind(settings::showPythonCellsInStructureMode, { newValue ->
          settings.showPythonCellsInStructureMode = newValue
        })
        row {
          showHeadingNumbers = checkBox(JupyterBundle.message("settings.show.heading.numbers.in.structure"))
            .bindSelected(settings::showHeadingNumbersInStructure)
        }
        buttonsGroup(indent = true) {
          row {
            // Both radio buttons sit in one row, so they are laid out side by side rather than
            // stacked.
            radioButton(JupyterBundle.message("settings.show.heading.numbers.all"), JupyterStructureShowHeadingNumbersMode.ALL)
            radioButton(JupyterBundle.message("settings.show.heading.numbers.markdown.only"),
                        JupyterStructureShowHeadingNumbersMode.MARKDOWN_ONLY)
          }
        }.enabledIf(showHeadingNumbers.selected).bind(settings::showHeadingNumbersInStructureMode, { newValue ->
          settings.showHeadingNumbersInStructureMode = newValue
        })
        row {
          checkBox(JupyterBundle.message("settings.ascii.coloring.in.error.output"))
            .bindSelected(settings::asciiColoringInErrorOutput)
        }
      }
      group(JupyterBundle.message("settings.jupyter.general.markdown.group")) {
        // The prefix label, number field, suffix label and comment share one row.
        // RowLayout.INDEPENDENT keeps them out of the column grid that the other rows in this
        // group use.
        row(JupyterBundle.message("settings.markdown.scale.percentage.prefix")) {
          intTextField().gap(RightGap.SMALL)
            .bindIntText(settings::markdownScalePercentage)
          label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
          comment(JupyterBundle.message("settings.comment.reopen.editor"))
        }.layout(RowLayout.INDEPENDENT)
        row {
          checkBox(JupyterBundle.message("settings.autorun.markdown"))
            .bindSelected(settings::autoRunMarkdownCellOnFocusLeave)
            .comment(JupyterBundle.message("settings.autorun.markdown.tooltip"))
        }
      }
      group(JupyterBundle.message("settings.jupyter.general.variables.group")) {
        row {
          checkBox(JupyterBundle.message("settings.auto.display.variables.tool.window"))
            .bindSelected(settings::autoShowVariablesToolWindowOnExecution)
        }
        row {
          // The custom setter logs the new flag together with whatever inline-values mode the
          // settings object holds at that moment, and only then stores the flag.
          showInline = checkBox(JupyterBundle.message("settings.show.inline.values.in.the.editor"))
            .bindSelected(settings::showInlineValues) {
              JupyterVarsCollector.SETTING_CHANGE_EVENT.log(it, settings.showInlineValuesMode)
              settings.showInlineValues = it
            }
        }
        // The radios follow the inline-values checkbox's live state. Their setter logs
        // MODE_CHANGE_EVENT with the newly selected mode before assigning it.
        buttonsGroup(indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.current.line"),
                        JupyterShowInlineValuesSettingMode.CURRENT_LINE)
            radioButton(JupyterBundle.message("settings.show.inline.values.in.the.editor.mode.entire.notebook"),
                        JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
          }
        }.enabledIf(showInline.selected).bind(settings::showInlineValuesMode, { newValue ->
          JupyterVarsCollector.MODE_CHANGE_EVENT.log(newValue)
          settings.showInlineValuesMode = newValue
        })
      }
      group(JupyterBundle.message("settings.jupyter.general.execution.group")) {
        row {
          // Ticking this box enables the seconds field beside it. The setter reports the new flag
          // with the current timeout converted to Long, for example true and 30 when the timeout
          // is 30 seconds, and then stores the flag.
          val enableNotification = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
            .bindSelected({ settings.notifyCellExecution }, {
              JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(
                it, settings.cellNotificationTimeSec.toLong()
              )
              settings.notifyCellExecution = it
            }).gap(RightGap.SMALL)
          // The timeout in seconds is logged as a Long before it is stored. The field is disabled
          // while the notification checkbox is unticked.
          intTextField().bindIntText({ settings.cellNotificationTimeSec }, {
            JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(it.toLong())
            settings.cellNotificationTimeSec = it
          }).enabledIf(enableNotification.selected)
            .gap(RightGap.SMALL)
          label(JupyterBundle.message("settings.notify.after.execution.suffix")).gap(RightGap.SMALL)
        }.layout(RowLayout.INDEPENDENT)
        row {
          checkBox(JupyterBundle.message("settings.show.timestamp.on.execution.label"))
            .bindSelected(settings::showExecutionTimeOnExecutionLabel)
        }
        // Unlike the other radio groups, this one has no enabledIf, so it stays editable whatever
        // the timestamp checkbox shows. Its three buttons map to EXACT, COMPACT and HIDDEN.
        buttonsGroup(JupyterBundle.message("settings.execution.time.mode.title"), indent = true) {
          row {
            radioButton(JupyterBundle.message("settings.execution.time.mode.detailed"), JupyterShowExecutionTimeMode.EXACT)
            radioButton(JupyterBundle.message("settings.execution.time.mode.compact"), JupyterShowExecutionTimeMode.COMPACT)
            radioButton(JupyterBundle.message("settings.execution.time.mode.hidden"), JupyterShowExecutionTimeMode.HIDDEN)
          }
        }.bind(settings::executionTimeShowMode, { newValue ->
          settings.executionTimeShowMode = newValue
        })
      }
      group(JupyterBundle.message("settings.jupyter.general.other.group")) {
        row {
          checkBox(JupyterBundle.message("settings.remote.jupyter.variable.view"))
            .bindSelected(settings::remoteJupyterVariableView)
            .comment(JupyterBundle.message("settings.remote.jupyter.variable.view.tooltip"))
        }
      }
    }
  }

  override fun apply() {
    // The clone must be taken before super.apply, which writes the bound values into this same
    // instance. For example, if notifyCellExecution goes from false to true, the clone keeps false
    // while the live instance becomes true. Cloning afterwards would give two equal states.
    val previousJupyterSettings = JupyterSettings.getInstance().clone()
    super.apply()
    // Reports the old snapshot and the updated live instance together, so settingsChanged can
    // compare them field by field.
    JupyterSettings.settingsChanged(previousJupyterSettings, JupyterSettings.getInstance())
  }

  companion object {
    /**
     * Passed to the superclass constructor as the help topic and the configurable id.
     */
    private const val JUPYTER_GENERAL_SETTINGS_HELP_TOPIC = "reference.settings.jupyter"
    private const val JUPYTER_DS_SETTINGS_ID = "jupyter.general.settings"
  }
}
