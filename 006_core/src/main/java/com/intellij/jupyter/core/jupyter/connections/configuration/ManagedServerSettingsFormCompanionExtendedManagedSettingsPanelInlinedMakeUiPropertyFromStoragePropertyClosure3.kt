/*
 * Copies the UI value back to storage by taking the Sdk out of the SdkHolder, null included, and
 * setting it on the storage property.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.projectRoots.Sdk

internal class ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelInlinedMakeUiPropertyFromStoragePropertyClosure3(
  private val storageProperty: GraphProperty<Sdk?>,
  private val uiProperty: GraphProperty<SdkHolder>,
) : () -> Unit {
  override fun invoke() {
    storageProperty.set(uiProperty.get().sdk)
  }
}
