/*
 * Renders the server list, adding a titled separator above the first entry of each run of
 * same-class configurables. Separators are shown only when the list model is a
 * CollectionListModel. Each row shows the configurable's display name, or an empty string for
 * null.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.connections.configurable.JupyterConfiguredServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterManagedServerConfigurable
import com.intellij.jupyter.py.connections.configurable.JupyterServerConfigurable
import com.intellij.ui.CollectionListModel
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer

import javax.swing.JList
import javax.swing.ListCellRenderer

object JupyterSettingRender {
  fun createRenderer(): ListCellRenderer<JupyterServerConfigurable?> = listCellRenderer {
    // For [ConfiguredA, ConfiguredB, ManagedC], separators appear above ConfiguredA (index 0) and
    // ManagedC (its class differs from the one before).
    if (isSeparatorVisible(list, value)) {
      separator {
        when (value) {
          is JupyterConfiguredServerConfigurable -> text = JupyterBundle.message("jupyter.server.list.separator.remote")
          is JupyterManagedServerConfigurable -> text = JupyterBundle.message("jupyter.server.list.separator.managed")
          // A null value still gets a separator row, but it has no title.
          null -> {}
        }
      }
    }

    text(value?.displayName ?: "")
  }

  private fun isSeparatorVisible(list: JList<out JupyterServerConfigurable?>?, value: JupyterServerConfigurable?): Boolean {
    // Any other model type, or a missing list, shows no separators.
    val model = (list?.model as? CollectionListModel<JupyterServerConfigurable>) ?: return false
    val index = model.getElementIndex(value)

    // A value not found in the model yields a negative index, so neither condition holds and no
    // separator is drawn.
    return index == 0 || index > 0 && model.getElementAt(index).javaClass != model.getElementAt(index - 1).javaClass
  }
}
