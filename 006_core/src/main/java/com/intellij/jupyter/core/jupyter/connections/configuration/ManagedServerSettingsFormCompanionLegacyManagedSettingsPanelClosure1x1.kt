/*
 * Returns the combo box's current selection as Any?, since Swing's selectedItem is untyped even
 * for a ComboBox of Sdk.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.ComboBox

internal object ManagedServerSettingsFormCompanionLegacyManagedSettingsPanelClosure1x1 : (ComboBox<Sdk?>) -> Any? {
  override fun invoke(comboBox: ComboBox<Sdk?>): Any? = comboBox.selectedItem
}
