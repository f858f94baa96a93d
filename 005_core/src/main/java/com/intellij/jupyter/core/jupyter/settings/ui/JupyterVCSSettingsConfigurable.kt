/*
 * Builds the settings page for how Jupyter notebooks are committed to version control. A checkbox
 * for clearing outputs controls an indented radio group, which chooses between asking for
 * confirmation above a size threshold and always clearing. Every control is bound to a property of
 * the shared JupyterSettings instance, and the bound configurable base class reads and writes
 * those properties. apply captures the settings before they are written, so settingsChanged
 * receives both the earlier and the updated state.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.ButtonsGroup
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

class JupyterVCSSettingsConfigurable :
  BoundSearchableConfigurable(
    JupyterBundle.message("settings.jupyter.vcs.display.name"),
    JUPYTER_VCS_SETTINGS_HELP_TOPIC,
    JUPYTER_VCS_SETTINGS_ID,
  ) {

  override fun createPanel(): DialogPanel {
    val settings = JupyterSettings.getInstance()
    return panel {
      // The cell is stored here so that the button group's enabledIf, built further down, can
      // follow the checkbox's selection.
      lateinit var clearOutputsCheckBox: Cell<JBCheckBox>
      row {
        clearOutputsCheckBox = checkBox(JupyterBundle.message("settings.commit.without.output.clear.notebooks.outputs"))
          .bindSelected(settings::clearNotebooksWithoutOutputs)
      }
      indent {
        // The whole group stays disabled until the clear-outputs checkbox is selected.
        buttonsGroup {
          row {
            val enableThresholdRadioButton = radioButton(JupyterBundle.message("settings.commit.ask.commit.without.output.label"))
              .bindSelected(settings::askConfirmationCommitWithoutOutputsIfSizeMore)
            // The threshold field can be edited only while the ask-for-confirmation radio button
            // is selected.
            intTextField().bindIntText(settings::commitWithoutOutputsIfSizeMore).gap(RightGap.SMALL).enabledIf(enableThresholdRadioButton.selected)
            label(JupyterBundle.message("settings.commit.ask.commit.without.output.suffix"))
          }
          row {
            radioButton(JupyterBundle.message("settings.commit.ask.commit.without.output.always.clear.label"))
              .bindSelected(settings::alwaysClearNotebookOutputs)
          }
        }.enabledIf(clearOutputsCheckBox.selected)
      }
    }
  }

  override fun apply() {
    // This is captured before super.apply writes the panel's values into the settings, so
    // settingsChanged can compare the earlier state with the updated instance.
    val previousJupyterSettings = JupyterSettings.getInstance().clone()
    super.apply()
    JupyterSettings.settingsChanged(previousJupyterSettings, JupyterSettings.getInstance())
  }

  companion object {
    /**
     * Both constants go to the superclass constructor together with the display name.
     */
    private const val JUPYTER_VCS_SETTINGS_ID: String = "jupyter.settings.vcs"
    private const val JUPYTER_VCS_SETTINGS_HELP_TOPIC: String = "reference.jupyter.vcs"
  }
}
