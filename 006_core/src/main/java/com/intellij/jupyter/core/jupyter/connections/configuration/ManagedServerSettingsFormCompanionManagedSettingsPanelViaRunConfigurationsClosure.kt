/*
 * Adapts a CollectionComboBoxModel into a list consumer; each call hands the whole given list to
 * the model's replaceAll.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.ui.CollectionComboBoxModel

internal class ManagedServerSettingsFormCompanionManagedSettingsPanelViaRunConfigurationsClosure<T>(
  private val receiver: CollectionComboBoxModel<T>,
) : (List<T>) -> Unit {
  override fun invoke(items: List<T>) {
    receiver.replaceAll(items)
  }
}
