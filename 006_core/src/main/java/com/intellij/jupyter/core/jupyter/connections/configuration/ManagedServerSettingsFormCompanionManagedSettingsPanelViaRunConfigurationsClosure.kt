package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.ui.CollectionComboBoxModel

internal class ManagedServerSettingsFormCompanionManagedSettingsPanelViaRunConfigurationsClosure(
  private val receiver: CollectionComboBoxModel<Any?>,
) : (List<Any?>) -> Unit {
  override fun invoke(items: List<Any?>) {
    // Swaps in the full list in one call, dropping items that are not in it.
    receiver.replaceAll(items)
  }
}
