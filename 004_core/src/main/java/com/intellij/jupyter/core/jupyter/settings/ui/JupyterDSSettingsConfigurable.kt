/*
 * Builds the Jupyter settings page with the Kotlin UI DSL, binding each control to a property of
 * the shared JupyterDSSettings instance and one text field to NotebookSettings. The panel fills
 * its controls from those properties and later writes edited values back through each binding's
 * setter; several setters log a usage event before storing the new value. apply() snapshots the
 * settings, lets the base class write the edits, and then publishes the old and new copies on the
 * application message bus. Some controls are enabled only while a related checkbox or radio button
 * is selected, and the VCS group is built only when a registry flag is on.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JUPYTER_DS_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterBundle.message
import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCollector
import com.intellij.notebooks.visualization.settings.NotebookSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

/**
 * Configurable whose display name comes from the bundle; the help topic and id passed to the base
 * constructor are the companion constants.
 */
@Suppress("DialogTitleCapitalization")
class JupyterDSSettingsConfigurable : BoundSearchableConfigurable(JupyterBundle.message("configurable.JupyterSettingsConfigurable.display.name"),
                                                                  JUPYTER_DS_HELP_TOPIC,
                                                                  JUPYTER_DS_SETTINGS_ID) {

  /**
   * Reads JupyterDSSettings.instance once, and every binding below captures that same object, so
   * applying the panel mutates the live instance that apply() compares against its clone.
   */
  override fun createPanel(): DialogPanel {
    val settings = JupyterDSSettings.instance
    return panel {
      row {
        label(JupyterBundle.message("settings.markdown.scale.percentage.prefix")).gap(RightGap.SMALL)
          .comment(message("settings.comment.reopen.editor"))
        // Bound straight to the property with no range check in this code; the comment tells the
        // user that the change shows after the editor is reopened.
        intTextField().gap(RightGap.SMALL).bindIntText(settings::markdownScalePercentage)
        label(JupyterBundle.message("settings.markdown.scale.percentage.suffix"))
      }.layout(RowLayout.INDEPENDENT)
      row {
        // The checkbox cell is kept so the seconds field in this row can be enabled only while it
        // is checked.
        val checkBox = checkBox(JupyterBundle.message("settings.notify.after.execution.prefix"))
          .bindSelected(
            { settings.notifyCellExecution },
            {
              // Logs before storing the new flag; the duration it reports is whatever
              // cellNotificationTimeSec holds at the moment this setter runs.
              JupyterFeaturesCollector.onCellFinishedNotificationSettingChanged(it, settings.cellNotificationTimeSec.toLong())
              settings.notifyCellExecution = it
            }).gap(RightGap.SMALL)
        intTextField().bindIntText({ settings.cellNotificationTimeSec },
                                   {
                                     // The new duration is logged as a Long and then stored.
                                     JupyterFeaturesCollector.onCellFinishedNotificationDurationChanged(it.toLong())
                                     settings.cellNotificationTimeSec = it
                                   }).enabledIf(checkBox.selected).gap(RightGap.SMALL)
        label(JupyterBundle.message("settings.notify.after.execution.suffix")).gap(RightGap.SMALL)
      }.layout(RowLayout.INDEPENDENT)

      // Declared lateinit because it is assigned inside the row lambda but read afterwards by the
      // mode group's enabledIf; the row lambda runs while the panel is built, so it is set before
      // that read.
      lateinit var showInline: Cell<JBCheckBox>
      row {
        showInline = checkBox(message("settings.show.inline.values.in.the.editor")).bindSelected(
          { settings.showInlineValues },
          {
            // Reports the new on/off value together with the currently stored display mode.
            JupyterVarsCollector.SETTING_CHANGE_EVENT.log(it, settings.showInlineValuesMode)
            settings.showInlineValues = it
          }
        )
      }

      // Each radio button maps to one JupyterShowInlineValuesSettingMode value, and bind reads and
      // writes the selected enum; the group is disabled while the inline-values checkbox is
      // cleared.
      buttonsGroup(indent = true) {
        row {
          radioButton(message("settings.show.inline.values.in.the.editor.mode.current.line"),
                      JupyterShowInlineValuesSettingMode.CURRENT_LINE)
          radioButton(message("settings.show.inline.values.in.the.editor.mode.entire.notebook"),
                      JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK)
        }
      }.enabledIf(showInline.selected).bind({ settings.showInlineValuesMode },
                                            {
                                              JupyterVarsCollector.MODE_CHANGE_EVENT.log(it)
                                              settings.showInlineValuesMode = it
                                            }
      )
      row {
        checkBox(message("settings.show.python.cells.in.structure")).bindSelected(settings::showPythonCellsInStructure)
      }
      row {
        checkBox(message("settings.auto.display.variables.tool.window")).bindSelected(settings::showVariablesToolWindow)
      }
      row {
        checkBox(message("settings.invert.image.outputs.under.dark.theme")).bindSelected(settings::invertImageOutputsUnderDarkTheme).comment(
          message("settings.comment.reopen.editor"))
      }
      row {
        checkBox(message("settings.autorun.markdown")).bindSelected(settings::autoRunMarkdownCellOnFocusLeave).comment(
          message("settings.autorun.markdown.tooltip"))
      }
      row {
        checkBox(message("settings.remote.jupyter.variable.view")).bindSelected(settings::uploadLibsToRemoteServer).comment(
          message("settings.remote.jupyter.variable.view.tooltip"))
      }
      row {
        checkBox(message("settings.show.add.cell.popup")).bindSelected(settings::showAddCellPopUp).comment(message("settings.comment.reopen.editor"))
      }

      // Three-way choice for the execution time display; unlike the inline-values mode, this
      // setter stores the value without logging an event.
      buttonsGroup(message("settings.execution.time.mode.title"), true) {
        row {
          radioButton(message("settings.execution.time.mode.detailed"), JupyterShowExecutionTimeMode.EXACT)
          radioButton(message("settings.execution.time.mode.compact"), JupyterShowExecutionTimeMode.COMPACT)
          radioButton(message("settings.execution.time.mode.hidden"), JupyterShowExecutionTimeMode.HIDDEN)
        }
      }.bind({ settings.executionTimeShowMode }, { settings.executionTimeShowMode = it })

      row {
        checkBox(message("settings.show.timestamp.on.execution.label")).bindSelected(settings::showTimestampOnExecution)
      }

      row {
        // This row writes into NotebookSettings, a separate object, so a change here is not part
        // of the before/after pair that apply() publishes.
        val notebookSettings = NotebookSettings.getInstance()

        label(message("settings.max.output.height.title")).gap(RightGap.SMALL)
          .comment(message("settings.max.output.height.hint"))
        intTextField().gap(RightGap.SMALL).bindIntText(notebookSettings::maxUserTextOutputHeight)
      }

      // The registry flag is checked only when the panel is created, so the VCS group appears or
      // disappears only after the page is rebuilt.
      if (Registry.`is`("jupyter.vcs.commit.without.output.enabled")) {
        group(message("settings.vcs.title")) {
          lateinit var checkBox: Cell<JBCheckBox>
          row {
            checkBox = checkBox(message("settings.commit.without.output.clear.notebooks.outputs"))
              .bindSelected(settings::commitWithoutOutputClearNotebooksOutputs)
          }
          // Each radio button is bound to its own Boolean property rather than to a shared enum,
          // and the whole group is disabled unless the clear-outputs checkbox is checked.
          buttonsGroup {
            row {
              val enabled1 = radioButton(message("settings.commit.ask.commit.without.output.label"))
                .bindSelected(settings::askCommitWithoutOutput)

              // The threshold field is enabled only while the ask radio button is selected.
              intTextField().bindIntText(settings::askCommitWithoutOutputValue).gap(RightGap.SMALL).enabledIf(enabled1.selected)
              label(message("settings.commit.ask.commit.without.output.suffix"))
            }
            row {
              radioButton(message("settings.commit.ask.commit.without.output.always.clear.label"))
                .bindSelected(settings::alwaysClearOutput)
            }
          }.enabledIf(checkBox.selected)
        }
      }
    }
  }

  override fun apply() {
    // Cloning settings before changes
    val previousJupyterDSSettings = JupyterDSSettings.instance.clone()
    // The base class writes the edited control values into the live instance here; the snapshot
    // has to come first, or the before and after arguments would match.
    super.apply()
    // syncPublisher delivers the event synchronously, so listeners run before apply() returns.
    dsSettingsChanged(previousJupyterDSSettings, JupyterDSSettings.instance)
  }

  private fun dsSettingsChanged(before: JupyterDSSettings, after: JupyterDSSettings) {
    ApplicationManager.getApplication().messageBus
      .syncPublisher(JUPYTER_DS_SETTINGS_TOPIC).settingsChanged(before, after)
  }

  /**
   * The id and help topic are given to the base constructor.
   */
  companion object {
    private const val JUPYTER_DS_SETTINGS_ID: String = "Jupyter Settings"
    private const val JUPYTER_DS_HELP_TOPIC: String = "reference.settings.jupyter"
  }
}
