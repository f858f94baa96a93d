/*
 * Builds the settings page that controls clearing notebook outputs on commit. A master checkbox
 * gates the two radio options, and the size field is enabled only while the "ask" option is
 * selected. Every control is bound to a JupyterSettings property, so the base class reads these
 * into the UI and writes them back on apply. The apply override snapshots the settings first, so
 * that listeners get the old and new values.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import kotlin.reflect.KMutableProperty0

class JupyterVCSSettingsConfigurable : BoundSearchableConfigurable(
  JupyterBundle.message("settings.jupyter.vcs.display.name"),
  JUPYTER_VCS_SETTINGS_HELP_TOPIC,
  JUPYTER_VCS_SETTINGS_ID
) {

  @Suppress("UNCHECKED_CAST")
  override fun createPanel(): DialogPanel {
    val jupyterSettings = JupyterSettings.getInstance()
    return panel {
      // It is lateinit because it is assigned inside the first row lambda but read later by
      // enabledIf, so the rows must stay in this order.
      lateinit var commitWithoutOutputsCheckBox: Cell<JBCheckBox>
      row {
        commitWithoutOutputsCheckBox = checkBox(JupyterBundle.message("settings.commit.without.output.clear.notebooks.outputs"))
          .bindSelected(jupyterSettings::clearNotebooksWithoutOutputs)
      }
      indent {
        // Grouping the two radio buttons makes them mutually exclusive, and each one writes its
        // own Boolean property.
        buttonsGroup {
          row {
            val rbCommitWithoutOutput = radioButton(JupyterBundle.message("settings.commit.ask.commit.without.output.label"))
              .bindSelected(jupyterSettings::askConfirmationCommitWithoutOutputsIfSizeMore)
            // The threshold is bound as an Int, and it stays editable only while the "ask" radio
            // button is selected.
            intTextField().bindIntText(jupyterSettings::commitWithoutOutputsIfSizeMore)
              .gap(RightGap.SMALL)
              .enabledIf(rbCommitWithoutOutput.selected)
            label(JupyterBundle.message("settings.commit.ask.commit.without.output.suffix"))
          }
          row {
            radioButton(JupyterBundle.message("settings.commit.ask.commit.without.output.always.clear.label"))
              .bindSelected(jupyterSettings::alwaysClearNotebookOutputs)
          }
        }.enabledIf(commitWithoutOutputsCheckBox.selected)
      }
    }
  }

  @Suppress("UnstableApiUsage")
  override fun apply() {
    // The clone must be taken before super.apply writes the bound UI values into the settings, or
    // the old and new values passed on would be the same.
    val apply = JupyterSettings.getInstance().clone()
    super.apply()
    // Receives the snapshot from before the write and the live instance after it.
    JupyterSettings.settingsChanged(apply, JupyterSettings.getInstance())
  }

  companion object {
    private const val JUPYTER_VCS_SETTINGS_ID = "jupyter.settings.vcs"
    private const val JUPYTER_VCS_SETTINGS_HELP_TOPIC = "reference.jupyter.vcs"
  }

}
