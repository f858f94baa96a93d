/*
 * Reports whether the UI property differs from storage: the storage Sdk is first wrapped in
 * SdkHolder, and data-class equality then compares the held Sdk values.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.projectRoots.Sdk

internal class ManagedServerSettingsFormCompanionExtendedManagedSettingsPanelInlinedMakeUiPropertyFromStoragePropertyClosure2(
  private val storageProperty: GraphProperty<Sdk?>,
  private val uiProperty: GraphProperty<SdkHolder>,
) : () -> Boolean {
  override fun invoke(): Boolean = storageProperty.get().let(::SdkHolder) != uiProperty.get()
}
