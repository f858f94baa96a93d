/*
 * Reads the nullable Sdk from the storage property and wraps it in an SdkHolder, so a null Sdk
 * yields SdkHolder(null) rather than null.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.projectRoots.Sdk

internal class ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelInlinedMakeUiPropertyFromStoragePropertyClosure(
  private val storageProperty: GraphProperty<Sdk?>,
) : () -> SdkHolder {
  override fun invoke(): SdkHolder = storageProperty.get().let(::SdkHolder)
}
