package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.ui.CollectionComboBoxModel

internal class ManagedServerSettingsFormCompanionManagedSettingsPanelViaRunConfigurationsClosure2(
  private val receiver: CollectionComboBoxModel<Any?>,
) : (Any?) -> Unit {
  override fun invoke(item: Any?) {
    // Selects the item directly; null clears the selection.
    receiver.selectedItem = item
  }
}
