/*
 * Sets the combo box selection to the given value, which arrives as Any? and is passed on without
 * a cast to Sdk.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.ComboBox

internal object ManagedServerSettingsFormCompanionLegacyManagedSettingsPanelClosure1x2 : (ComboBox<Sdk?>, Any?) -> Unit {
  override fun invoke(comboBox: ComboBox<Sdk?>, sdk: Any?) {
    comboBox.selectedItem = sdk
  }
}
