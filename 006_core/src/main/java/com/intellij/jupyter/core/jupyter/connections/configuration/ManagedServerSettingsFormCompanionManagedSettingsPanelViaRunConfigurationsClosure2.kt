/*
 * Adapts a CollectionComboBoxModel into an item consumer; each call makes the given value the
 * model's selected item.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.ui.CollectionComboBoxModel

internal class ManagedServerSettingsFormCompanionManagedSettingsPanelViaRunConfigurationsClosure2<T>(
  private val receiver: CollectionComboBoxModel<T>,
) : (T) -> Unit {
  override fun invoke(item: T) {
    receiver.selectedItem = item
  }
}
